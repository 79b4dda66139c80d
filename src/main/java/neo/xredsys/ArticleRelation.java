/*
 * Describes a typed, prioritised link from a source article to a target article. The link is
 * stored as IDs here and, through abstract accessors, as ArticleMetaContent objects. Equality
 * compares relation type, source ID and target ID, and ignores priority.
 */
package neo.xredsys;

import java.math.BigDecimal;

import neo.dbaccess.Persistent;



abstract public class ArticleRelation
        extends Persistent {

    protected int relationType;
    protected int sourceID;
    protected int targetID;
    protected int priority;

    protected BigDecimal relationTypeBD;
    protected BigDecimal sourceIDBD;
    protected BigDecimal targetIDBD;

    /**
     * Casts with no type check, so null gives NullPointerException and another type gives
     * ClassCastException. Going through the getters means subclass overrides take part in the
     * comparison.
     */
    public boolean equals(Object o) {
        return (this.getRelationType() == ((ArticleRelation) o).getRelationType() &&
                this.getSourceID() == ((ArticleRelation) o).getSourceID() &&
                this.getTargetID() == ((ArticleRelation) o).getTargetID());
    }


    public abstract void setSource(ArticleMetaContent source);

    public abstract void setTarget(ArticleMetaContent target);

    public abstract ArticleMetaContent getSource();

    public abstract ArticleMetaContent getTarget();


    public void setRelationType(int relationType) {
        this.relationType = relationType;
        relationTypeBD = BigDecimal.valueOf(relationType);
    }

    /**
     * A null keeps relationTypeBD null and sets relationType to 0, while BigDecimal.valueOf(7)
     * leaves 7 in both forms.
     */
    public void setRelationTypeBD(BigDecimal relationTypeBD) {
        this.relationTypeBD = relationTypeBD;
        if (relationTypeBD != null)
            this.relationType = relationTypeBD.intValue();
        else
            this.relationType = 0;
    }

    public int getRelationType() {
        return relationType;
    }

    public BigDecimal getRelationTypeBD() {
        return relationTypeBD;
    }


    /**
     * Both target forms are updated together, so getTargetID and getTargetIDBD agree, and equals
     * reads the int form.
     */
    public void setTargetID(int targetID) {
        this.targetID = targetID;
        targetIDBD = BigDecimal.valueOf(targetID);
    }

    public void setTargetIDBD(BigDecimal targetIDBD) {
        this.targetIDBD = targetIDBD;
        if (targetIDBD != null)
            this.targetID = targetIDBD.intValue();
        else
            this.targetID = 0;
    }

    public int getTargetID() {
        return targetID;
    }

    public BigDecimal getTargetIDBD() {
        return targetIDBD;
    }

    /**
     * Same pairing as the target: equals compares the int source ID this sets.
     */
    public void setSourceID(int sourceID) {
        this.sourceID = sourceID;
        sourceIDBD = BigDecimal.valueOf(sourceID);
    }

    public void setSourceIDBD(BigDecimal sourceIDBD) {
        this.sourceIDBD = sourceIDBD;
        if (sourceIDBD != null)
            this.sourceID = sourceIDBD.intValue();
        else
            this.sourceID = 0;
    }

    public int getSourceID() {
        return sourceID;
    }

    public BigDecimal getSourceIDBD() {
        return sourceIDBD;
    }

    /**
     * Priority has only an int form and takes no part in equals.
     */
    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

}
