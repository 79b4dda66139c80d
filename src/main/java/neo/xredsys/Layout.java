/*
 * Abstract persistent layout record holding an ID, a type, a file name, a name and a symbol.
 * Subclasses implement the abstract queries that report where the layout is used: in pools, in
 * sections, or in preview. The ID and the type are each kept twice, as an int and as a BigDecimal.
 * Whichever setter runs last updates both copies, so the pair always matches.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class Layout extends Persistent{
	String fileName;
	private int layoutID;
	private int layoutType;
	private BigDecimal layoutIDBD;
	private BigDecimal layoutTypeBD;
	String name;
	String symbol;

	public abstract boolean isUsedInPreview() throws java.sql.SQLException;
	public abstract boolean isUsed() throws java.sql.SQLException;
	public abstract Pool[] getPoolsUsedIn() throws java.sql.SQLException;
	public abstract Section[] getSectionsUsedIn() throws java.sql.SQLException;
	// -----------------------------------------------------------------
	public void setLayoutID(int layoutID){
		this.layoutID = layoutID;
		layoutIDBD = BigDecimal.valueOf(layoutID);
	}
	public void setLayoutIDBD(BigDecimal layoutIDBD){
		this.layoutIDBD = layoutIDBD;
		// A null BigDecimal sets the int to 0 while getLayoutIDBD still returns null; intValue
		// drops any fraction, so 7.9 becomes 7.
		if (layoutIDBD != null){
			this.layoutID = layoutIDBD.intValue();
		}else{
			this.layoutID = 0;
		}
	}
	public int getLayoutID(){
		return layoutID;
	}
	public BigDecimal getLayoutIDBD(){
		return layoutIDBD;
	}
	// -----------------------------------------------------------------
	public void setFileName(String fileName){
		this.fileName = fileName;
	}
	public String getFileName(){
		return fileName;
	}
	// -----------------------------------------------------------------
	public void setLayoutType(int layoutType){
		this.layoutType = layoutType;
		layoutTypeBD = BigDecimal.valueOf(layoutType);
	}
	/**
	 * Same pairing as the ID: null gives type 0, and fractional values are truncated.
	 */
	public void setLayoutTypeBD(BigDecimal layoutTypeBD){
		this.layoutTypeBD = layoutTypeBD;
		if (layoutTypeBD != null){
			this.layoutType = layoutTypeBD.intValue();
		}else{
			this.layoutType = 0;
		}
	}
	public int getLayoutType(){
		return layoutType;
	}
	public BigDecimal getLayoutTypeBD(){
		return layoutTypeBD;
	}
	// -----------------------------------------------------------------
	public void setName(String name){
		this.name = name;
	}
	public String getName(){
		return name;
	}
	// -----------------------------------------------------------------
	public void setSymbol(String symbol){
		this.symbol = symbol;
	}
	public String getSymbol(){
		return symbol;
	}
}
