/*
 * Abstract persistent link between a person and an article, with a numeric role type and a
 * message. Each ID and the type are held both as an int and as a BigDecimal, and setting either
 * form updates the other.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class PersonArticleRole extends Persistent{
	String message = "";
	private int type;
	private int personID;
	private int articleID;
	private BigDecimal personIDBD;
	private BigDecimal articleIDBD;
	private BigDecimal typeBD;
	/**
	 * Stores null as an empty string, so getMessage never returns null.
	 */
	public void setMessage(String message){
		if (message != null){
			this.message = message;
		}else{
			this.message = "";
		}
	}
	public String getMessage(){
		return message;
	}

	public void setType(int type){
		this.type = type;
		typeBD = BigDecimal.valueOf(type);
	}
	/**
	 * A null BigDecimal resets the int to 0 while getTypeBD still returns null; fractions are
	 * truncated.
	 */
	public void setTypeBD(BigDecimal typeBD){
		this.typeBD = typeBD;
		if (typeBD != null){
			this.type = typeBD.intValue();
		}else{
			this.type = 0;
		}
	}
	public int getType(){
		return type;
	}
	public BigDecimal getTypeBD(){
		return typeBD;
	}

	public void setPersonID(int personID){
		this.personID = personID;
		personIDBD = BigDecimal.valueOf(personID);
	}
	/**
	 * The same null-to-0 rule applies to the person and article IDs.
	 */
	public void setPersonIDBD(BigDecimal personIDBD){
		this.personIDBD = personIDBD;
		if (personIDBD != null){
			this.personID = personIDBD.intValue();
		}else{
			this.personID = 0;
		}
	}
	public int getPersonID(){
		return personID;
	}
	public BigDecimal getPersonIDBD(){
		return personIDBD;
	}

	public int getArticleID(){
		return articleID;
	}
	public BigDecimal getArticleIDBD(){
		return articleIDBD;
	}
	public void setArticleID(int articleID){
		this.articleID = articleID;
		articleIDBD = BigDecimal.valueOf(articleID);
	}

	public void setArticleIDBD(BigDecimal articleIDBD){
		this.articleIDBD = articleIDBD;
		if (articleIDBD != null){
			this.articleID = articleIDBD.intValue();
		}else{
			this.articleID = 0;
		}
	}
}
