/*
 * Stores one content row as a Content subclass: article, content and language ids are kept as int
 * and BigDecimal pairs, and the ingress text is split over four fields of up to 255 characters.
 * setIngress cuts a long string into those fields, and getIngress joins them back, padding earlier
 * parts with spaces so each later part starts at offset 255, 510 or 765. createFossil binds the
 * BigDecimal ids, the ingress parts and other text properties to columns of the Content table,
 * keys it on contentIDBD and lists the properties to search. The article, language and keyword
 * methods of Content are no-ops or return null here.
 */
package neo.xredsys.persistent;

import java.math.BigDecimal;

import neo.dynamo.SearchFossil;
import neo.util.StringUtil;
import neo.xredsys.ArticleMetaContent;
import neo.xredsys.Content;
import neo.xredsys.Language;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

public class PersistentContent extends Content implements FossilFactory {
    private int articleID;
    private int contentID;
    private int langID;
    private BigDecimal articleIDBD;
    private BigDecimal contentIDBD;
    private BigDecimal langIDBD;
    /**
     * The ingress parts start as empty strings, and getIngress calls length() on each, so they are
     * expected to stay non-null.
     */
    String ingress1 = "";
    String ingress2 = "";
    String ingress3 = "";
    String ingress4 = "";

    /**
     * @see neo.xredsys.Content#setArticle(ArticleMetaContent)
     */
    public void setArticle(ArticleMetaContent article) {
    }

    /**
     * @see neo.xredsys.Content#getArticle()
     */
    public ArticleMetaContent getArticle() {
        // Returns null rather than an article, because this class keeps only the numeric
        // articleID.
        return null;
    }

    /**
     * @see neo.xredsys.Content#setLanguage(Language)
     */
    public void setLanguage(Language lang) {
    }

    /**
     * @see neo.xredsys.Content#getLanguage()
     */
    public Language getLanguage() {
        return null;
    }

    /**
     * @see neo.xredsys.Content#addKeyword(String)
     */
    public void addKeyword(String kw) {
    }

    /**
     * @see neo.xredsys.Content#getKeywords()
     */
    public String[] getKeywords() {
        return null;
    }

    /**
     * @param ingress1 java.lang.String
     */
    public void setIngress1(String ingress1) {
        // Any value StringUtil.isEmpty accepts is stored as "", so each part holds either "" or
        // the given text unchanged. No length check is made here; only setIngress keeps a part
        // within 255 characters.
        if (StringUtil.isEmpty(ingress1))
            this.ingress1 = "";
        else
            this.ingress1 = ingress1;
    }

    public String getIngress1() {
        return ingress1;
    }

    /**
     * @param ingress2 java.lang.String
     */
    public void setIngress2(String ingress2) {
        if (StringUtil.isEmpty(ingress2))
            this.ingress2 = "";
        else
            this.ingress2 = ingress2;
    }

    public String getIngress2() {
        return ingress2;
    }

    /**
     * @param ingress3 java.lang.String
     */
    public void setIngress3(String ingress3) {
        if (StringUtil.isEmpty(ingress3))
            this.ingress3 = "";
        else
            this.ingress3 = ingress3;
    }

    public String getIngress3() {
        return ingress3;
    }

    /**
     * @param ingress4 java.lang.String
     */
    public void setIngress4(String ingress4) {
        if (StringUtil.isEmpty(ingress4))
            this.ingress4 = "";
        else
            this.ingress4 = ingress4;
    }

    public String getIngress4() {
        return ingress4;
    }

    /**
     * Splits the ingress into four parts of at most 255 characters each.
     *
     * @param ingress java.lang.String
     */
    public void setIngress(String ingress) {
        // A null ingress leaves all four parts as they were.
        if (ingress != null) {
            // a string longer then 255 chars
            if (ingress.length() > 255) {
                // Example: a 300-character string gives ingress1 its first 255 characters and
                // ingress2 the remaining 45, and parts 3 and 4 are cleared.
                setIngress1(ingress.substring(0, 255));
                // assuming also a string longer then 510 chars
                if (ingress.length() > 510) {
                    setIngress2(ingress.substring(255, 510));
                    // assuming also a string longer then 765 chars
                    if (ingress.length() > 765) {
                        // Example: for a 1100-character string, part 3 gets characters 510 to 764
                        // and part 4 gets characters 765 to 1019. The last 80 characters are
                        // dropped, since only 1020 fit.
                        setIngress3(ingress.substring(510, 765));
                        // assuming also a string longer next max value
                        if (ingress.length() > 1020)
                            setIngress4(ingress.substring(765, 1020));
                        // string shorter or equal to max
                        else
                            setIngress4(ingress.substring(765));
                    }
                    // string shorter or equal to max
                    else {
                        setIngress3(ingress.substring(510));
                        setIngress4("");
                    }
                }
                // string shorter or equal to max
                else {
                    setIngress2(ingress.substring(255));
                    setIngress3("");
                    setIngress4("");
                }
            }
            // string shorter or equal to max
            else {
                // A string of 255 characters or fewer lands here whole. The later parts are
                // cleared so that no text from an earlier call survives.
                setIngress1(ingress);
                setIngress2("");
                setIngress3("");
                setIngress4("");
            }
        }
    }

    /**
     * @return java.lang.String
     */
    public String getIngress() {
        // pad a part to its full 255 characters when a later part follows
        if (ingress1.length() < 255 && !StringUtil.isEmpty(ingress2))
            for (int i = ingress1.length(); i < 255; i++)
                ingress1 += " ";
        // Padding appends to the fields themselves, so after this call getIngress1 to getIngress3
        // return the padded text too. Example: ingress1 "abc" with a non-empty ingress2 grows to
        // 255 characters, so ingress2 starts at index 255 of the result.
        if (ingress2.length() < 255 && !StringUtil.isEmpty(ingress3))
            for (int i = ingress2.length(); i < 255; i++)
                ingress2 += " ";
        if (ingress3.length() < 255 && !StringUtil.isEmpty(ingress4))
            for (int i = ingress3.length(); i < 255; i++)
                ingress3 += " ";
        // For text stored by setIngress, parts 1 to 3 are already 255 long whenever a later part
        // is non-empty. The joined result therefore equals the original string, up to its first
        // 1020 characters.
        return getIngress1() + getIngress2() + getIngress3() + getIngress4();
    }

    /**
     * @see neo.xredsys.services.fossil.FossilFactory#createFossil()
     */
    public Fossil createFossil() {
        SearchFossil fossil = new SearchFossil();
        // Each ColumnProperty pairs a property name of this class with a table and a column name.
        // The ids are bound through their BigDecimal forms.
        fossil.addColumnProperty(new ColumnProperty(getClass(), "langIDBD", "Content", "langID"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "articleIDBD", "Content", "articleID"));
        // contentIDBD is the only column built with the extra true argument, and it is also the
        // property used below as both key and key property.
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "contentIDBD", "Content", "contentID", true));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "contentTypeBD", "Content", "codeID"));
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "currentStateBD", "Content", "currentState"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "stateChange", "Content", "stateChange"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "textBody", "Content", "textBody"));
        fossil.addColumnProperty(new ColumnProperty(getClass(), "title", "Content", "defaultTitle"));
        // The four ingress parts go to four separate columns, defaultIngress through
        // defaultIngress4, not to one joined text column.
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "ingress1", "Content", "defaultIngress"));
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "ingress2", "Content", "defaultIngress2"));
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "subtitle", "Content", "defaultSubtitle"));
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "supertitle", "Content", "defaultSuperTitle"));
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "ingress3", "Content", "defaultIngress3"));
        fossil.addColumnProperty(
            new ColumnProperty(getClass(), "ingress4", "Content", "defaultIngress4"));


        fossil.addKey("contentIDBD");
        fossil.setKeyProperty("contentIDBD");

        // The text body, the subtitle and all four ingress parts are registered for search. Title
        // and supertitle are mapped as columns but are not listed here.
        fossil.addSearchProperty("textBody");
        fossil.addSearchProperty("ingress1");
        fossil.addSearchProperty("ingress2");
        fossil.addSearchProperty("ingress3");
        fossil.addSearchProperty("ingress4");
        fossil.addSearchProperty("subtitle");

        return fossil;
    }

    /**
     * @param contentID The contentID to set.
     */
    public void setContentID(int contentID) {
        // Both forms are updated together so getContentID and getContentIDBD agree. The same
        // pairing holds for langID and articleID.
        this.contentID = contentID;
        contentIDBD = BigDecimal.valueOf(contentID);
    }

    /**
     * @param contentIDBD The contentIDBD to set.
     */
    public void setContentIDBD(BigDecimal contentIDBD) {
        // A null BigDecimal keeps contentIDBD null but sets contentID to 0. Otherwise intValue
        // truncates any fraction, so 7.5 gives 7.
        this.contentIDBD = contentIDBD;
        if (contentIDBD != null)
            this.contentID = contentIDBD.intValue();
        else
            this.contentID = 0;
    }

    /**
     * @return Returns the contentID.
     */
    public int getContentID() {
        return contentID;
    }

    /**
     * @return Returns the contentIDBD.
     */
    public BigDecimal getContentIDBD() {
        return contentIDBD;
    }

    /**
     * @param langID The langID to set.
     */
    public void setLangID(int langID) {
        this.langID = langID;
        langIDBD = BigDecimal.valueOf(langID);
    }

    /**
     * @param langIDBD The langIDBD to set.
     */
    public void setLangIDBD(BigDecimal langIDBD) {
        this.langIDBD = langIDBD;
        if (langIDBD != null)
            this.langID = langIDBD.intValue();
        else
            this.langID = 0;
    }

    /**
     * @return Returns the langID.
     */
    public int getLangID() {
        return langID;
    }

    /**
     * @return Returns the langIDBD.
     */
    public BigDecimal getLangIDBD() {
        return langIDBD;
    }

    /**
     * @see neo.xredsys.Content#getArticleID()
     */
    public int getArticleID() {
        return articleID;
    }
    /**
     * @return Returns the articleIDBD.
     */
    public BigDecimal getArticleIDBD() {
        return articleIDBD;
    }

    /**
     * @see neo.xredsys.Content#setArticleID(int)
     */
    public void setArticleID(int articleID) {
        this.articleID = articleID;
        articleIDBD = BigDecimal.valueOf(articleID);
    }

    /**
     * @param articleIDBD The articleIDBD to set.
     */
    public void setArticleIDBD(BigDecimal articleIDBD) {
        // This follows the same rule as the other BD setters: null gives an articleID of 0, while
        // getArticleIDBD still returns null.
        this.articleIDBD = articleIDBD;
        if (articleIDBD != null)
            this.articleID = articleIDBD.intValue();
        else
            this.articleID = 0;
    }
}
