/*
 * Links one article to one section with a priority, as a persisted row. The article and section
 * IDs each keep an int and a BigDecimal form in step. The BigDecimal setters keep a null as given
 * and set the int to 0.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;

public abstract class ArticleSection extends Persistent {

    private int articleID;
    private int sectionID;
    private BigDecimal articleIDBD;
    private BigDecimal sectionIDBD;
    private int priority;

    public ArticleSection() {
    }

    public void setArticleID(int id) {
        this.articleID = id;
        articleIDBD = BigDecimal.valueOf(id);
    }

    /**
     * intValue drops any fraction and wraps values outside the int range.
     */
    public void setArticleIDBD(BigDecimal id) {
        this.articleIDBD = id;
        if (articleIDBD != null)
            this.articleID = articleIDBD.intValue();
        else
            this.articleID = 0;
    }

    public int getArticleID() {
        return articleID;
    }

    public BigDecimal getArticleIDBD() {
        return articleIDBD;
    }


    public void setSectionID(int val) {
        sectionID = val;
        sectionIDBD = BigDecimal.valueOf(val);
    }

    public void setSectionIDBD(BigDecimal val) {
        sectionIDBD = val;
        if (val != null)
            sectionID = val.intValue();
        else
            sectionID = 0;
    }

    public int getSectionID() {
        return sectionID;
    }

    public BigDecimal getSectionIDBD() {
        return sectionIDBD;
    }


    /**
     * Priority has no BigDecimal form.
     */
    public void setPriority(int val) {
        priority = val;
    }

    public int getPriority() {
        return priority;
    }


}
