/*
 * Base for persisted article text. It stores title, subtitle, supertitle, ingress and body strings
 * plus a content type, state and state-change time, and leaves the article, language and keyword
 * links to subclasses. The text fields start as empty strings, not null. Type and state each keep
 * an int and a BigDecimal form that the setters keep in step, with a null BigDecimal mapping to
 * int 0.
 */
package neo.xredsys;

import java.math.BigDecimal;
import java.sql.Timestamp;

import neo.dbaccess.Persistent;


abstract public class Content
        extends Persistent
        implements ContentInterface {

    private int contentType;
    private int currentState;
    private BigDecimal contentTypeBD;
    private BigDecimal currentStateBD;
    /**
     * Package-private, like the text fields, so classes in neo.xredsys can read and set them
     * without the accessors.
     */
    Timestamp stateChanged;

    String textBody = "";
    String title = "";
    String ingress = "";
    String subtitle = "";
    String supertitle = "";

    public abstract void setArticle(ArticleMetaContent article);

    public abstract ArticleMetaContent getArticle();

    public abstract void setLanguage(Language language);

    public abstract Language getLanguage();

    public abstract void addKeyword(String keyword);
    public abstract String[] getKeywords();

    public void setStateChange(Timestamp stateChanged) {
        this.stateChanged = stateChanged;
    }

    public Timestamp getStateChange() {
        return stateChanged;
    }

    public int getContentType() {
        return contentType;
    }

    public BigDecimal getContentTypeBD() {
        return contentTypeBD;
    }


    public int getCurrentState() {
        return currentState;
    }

    public BigDecimal getCurrentStateBD() {
        return currentStateBD;
    }


    public void setContentType(int val) {
        contentType = val;
        contentTypeBD = BigDecimal.valueOf(val);
    }

    /**
     * A null keeps contentTypeBD null and sets contentType to 0, so getContentType cannot tell it
     * from type 0.
     */
    public void setContentTypeBD(BigDecimal val) {
        contentTypeBD = val;
        if (val != null)
            contentType = val.intValue();
        else
            contentType = 0;
    }


    public void setCurrentState(int val) {
        currentState = val;
        currentStateBD = BigDecimal.valueOf(val);
    }

    public void setCurrentStateBD(BigDecimal val) {
        currentStateBD = val;
        if (val != null)
            currentState = val.intValue();
        else
            currentState = 0;
    }

    public void setIngress(String ingress) {
        this.ingress = ingress;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    /**
     * RunningHead and Supertitle name the same field, so setting either changes what both getters
     * return.
     */
    public void setRunningHead(String supertitle) {
        this.supertitle = supertitle;
    }

    public void setSupertitle(String supertitle) {
        this.supertitle = supertitle;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getIngress() {
        return (ingress);
    }

    public String getSubtitle() {
        return (subtitle);
    }

    public String getRunningHead() {
        return (supertitle);
    }

    public String getSupertitle() {
        return (supertitle);
    }

    public String getTitle() {
        return (title);
    }


    /**
     * Trims leading and trailing whitespace, so "  Body\n" is stored as "Body". A null is stored
     * as null and replaces the empty-string default.
     */
    public void setTextBody(String body) {
        if (body != null) {
            body = body.trim();
        }
        textBody = body;
    }

    public String getTextBody() {
        return (textBody);
    }
}
