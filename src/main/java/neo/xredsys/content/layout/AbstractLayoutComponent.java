/*
 * Holds the shared state of a layout component: display data (icon, name, label, description), a
 * list of decorators, and values read from a database Layout record. The Layout-based constructor
 * and setAttributesFromDB copy the record's ID, type and file name and keep the record itself.
 * isUsed later asks that record whether the layout is in use. Subclasses set the publication ID
 * through the protected setter.
 */
package neo.xredsys.content.layout;

import java.io.Serializable;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import neo.xredsys.Layout;

/**
 * {@link AbstractLayoutComponent} is a common class for GroupLayout and ElementLayout. It keeps information common for both
 * types like name, label, description and decorators.
 */
public class AbstractLayoutComponent implements Serializable {

    private String icon;
    private String label;
    private String description;
    private String name;
    private int layoutID;
    private int layoutType;
    private String fileName;
    private int publicationID;
    /**
     * Transient, so it is not serialized: a deserialized instance has no record until
     * setAttributesFromDB runs again.
     */
    private transient Layout dbLayout;
    private boolean declared;

    public AbstractLayoutComponent() {
        super();
    }

    /**
     * Copies the symbol as the icon and the name, but leaves label and description unset, so
     * getLabel falls back to this name.
     */
    public AbstractLayoutComponent(Layout pLayout) {

        // set some attributes
        this.icon = pLayout.getSymbol();
        this.name = pLayout.getName();

        // set the db dependent attributes
        this.layoutID = pLayout.getLayoutID();
        this.layoutType = pLayout.getLayoutType();
        this.fileName = pLayout.getFileName();
        this.dbLayout = pLayout;

    }

    /**
     * Decorators are kept in the order added; duplicates and nulls are not filtered.
     */
    private List mDecorators = new ArrayList();

    public String getIcon() {
        return this.icon;
    }

    void setIcon(String newIcon) {
        this.icon = newIcon;
    }

    void setName(String newName) {
        this.name = newName;
    }

    public String getName() {
        return this.name;
    }

    public int getLayoutID() {
        return this.layoutID;
    }

    public int getLayoutType() {
        return this.layoutType;
    }

    public String getFileName() {
        return this.fileName;
    }

    public int getPublicationID() {
        return this.publicationID;
    }

    /**
     * Falls back to the name while no label has been set, so toString shows the name for
     * components built from a Layout alone.
     */
    public String getLabel() {
        if (this.label == null) {
            return getName();
        }
        return this.label;
    }

    void setLabel(String pLabel) {
        this.label = pLabel;
    }

    public String getDescription() {
        return this.description;
    }

    void setDescription(String pDesc) {
        this.description = pDesc;
    }

    void appendDescription(String pDesc) {
        // Concatenates without a separator: "Top" then " banner" gives "Top banner"; on the first
        // call the given text simply becomes the description.
        this.description = (this.description == null) ? pDesc : this.description + pDesc;
    }

    protected void setPublicationID(int newPublicationID) {
        this.publicationID = newPublicationID;
    }

    public String toString() {
        return this.getLabel();
    }

    /**
     * Indicates if layout component is declared.
     */
    public void setDeclared(boolean pDeclared) {
        this.declared = pDeclared;
    }
    public boolean isDeclared() {
        return this.declared;
    }

    /**
     * Indicates if layout component is used.
     * @return boolean
     */
    public boolean isUsed() {
        // A failed SQL query is reported on standard output only and reads as "used".
        boolean result = false;
        try {
            result = this.dbLayout.isUsed();
        } catch (SQLException e) {
            System.out.println("SQL Exception in AbstractLayoutComponent: " + e);
            result = true;
        }
        return result;
    }

    /**
     * Refreshes only the database-derived fields; icon, name, label and description stay as they
     * were.
     */
    void setAttributesFromDB(Layout pLayout) {
        this.layoutID = pLayout.getLayoutID();
        this.layoutType = pLayout.getLayoutType();
        this.fileName = pLayout.getFileName();
        this.dbLayout = pLayout;
    }

    public void addDecorator(Decorator decorator) {
        this.mDecorators.add(decorator);
    }

    public List getDecorators() {
        // Returns the live internal list, so changes made by callers affect this component.
        return this.mDecorators;
    }
}
