package neo.xredsys.api;

/**
 * An editable layout, adding setters for each value that Layout exposes.
 */
public interface LayoutTransaction
    extends Layout, IOTransaction
{
    public void setType(Type type);

    /**
     * Set the filename
     * @param pFileName The filename.
     */
    public void setFileName(String pFileName);

    /**
     * Set the name.
     * @param pName The name.
     */
    public void setName(String pName);

    /**
     * Set the symbol
     * @param pSymbol The symbol.
     */
    public void setSymbol(String pSymbol);

}
