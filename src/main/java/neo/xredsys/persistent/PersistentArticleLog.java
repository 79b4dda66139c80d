package neo.xredsys.persistent;

import java.math.BigDecimal;
import java.sql.Timestamp;

import neo.xredsys.ArticleLog;
import neo.xredsys.api.Person;
import neo.xredsys.services.fossil.ColumnProperty;
import neo.xredsys.services.fossil.Fossil;
import neo.xredsys.services.fossil.FossilFactory;

/**
 * Implements an entry in the ArticleLog table. The member person, which is not
 * persisted, stores the person who worked on this article, for UI purposes only.
 * @see neo.xredsys.ArticleLog
 * @see neo.xredsys.api.Person
 *
 */
public class PersistentArticleLog extends ArticleLog implements FossilFactory
{

    //ivars
    private int                         personID;        //  DB key as primitive
    /**
     * Each id is held both as int and as BigDecimal. Set them through the setters, which keep both
     * forms in step.
     */
    private BigDecimal                  personIDBD;      //  DB key as BigDecimal
    private int                         articleLogID;    //  DB key as primitive
    private BigDecimal                articleLogIDBD;//  DB key as BigDecimal
    private int                         articleID;        //  DB key as primitive
    private BigDecimal                articleIDBD;    //  DB key as BigDecimal
    private int                codeID;             //primitive
    private BigDecimal              codeIDBD;



    /**
     * Only creationDate is mapped, to logDate. formatCreationDate and person are not written to
     * the ArticleLog table.
     */
    Timestamp creationDate;
    String formatCreationDate;
    Person person;

    /**
     * @return the person operating though the system.  Note that his is not a persistent object,
     * but is added for the admin to view in the UI
     * @see Person
     */
    @Override
    public Person getPerson() {
        return person;
    }

    /**
     * set the person operating though the system.  Note that his is not a persistent object, but
     * is added for the admin to view in the UI
     */
    @Override
    public void setPerson(Person p) {
        person = p;
    }

    /**
     * get the formatted creation date of the log.
     */
    public String getFormatCreationDate()
    {
        return formatCreationDate;
    }


    @Override
    public void setFormatCreationDate(String dt)
    {
        formatCreationDate = dt;
    }

    /**
     * get the creation date  of the log.
     *
     * @see Timestamp
     */
    @Override
    public Timestamp getCreationDate() {
        return creationDate;
    }


    public void setCreationDate(Timestamp dt) {
        creationDate = dt;
    }


    @Override
    public Fossil createFossil() {
        Fossil retval = new Fossil();
        // The person id is stored in the referenceID column, not in a column named after the
        // person.
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "personIDBD", "ArticleLog", "referenceID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "articleLogIDBD", "ArticleLog", "articleLogID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "articleIDBD", "ArticleLog", "articleID"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "creationDate", "ArticleLog", "logDate"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "description", "ArticleLog", "description"));
        retval.addColumnProperty(new ColumnProperty(getClass(),
                "codeIDBD", "ArticleLog", "codeID"));


        // The key is personIDBD plus articleLogIDBD. articleID and codeID take no part in lookups
        // by key.
        retval.addKey("personIDBD");
        retval.addKey("articleLogIDBD");


        return retval;
    }


    //Set and get methods for the ivars

/**
 * Set the personID for this ArticleLog entry.
 *
 * @param personID the person who created the entry
 * @see neo.xredsys.api.Person
 */
    public void setPersonID(int personID) { 
        this.personID = personID;
        // valueOf keeps the exact value, e.g. 42 becomes 42 with scale 0.
        personIDBD = BigDecimal.valueOf(personID);
    }
/**
 * set the BigDecimal personID for this ArticleLog entry.
 *
 * @param personIDBD  for database operations
 * @see neo.xredsys.api.Person
 */
    public void setPersonIDBD(BigDecimal personIDBD) { 
        this.personIDBD = personIDBD;
        
        // A null BigDecimal leaves the int at 0, so getPersonID() cannot tell null from a real 0.
        // intValue() drops any fraction, e.g. 42.7 gives 42.
        if (personIDBD != null) {
            this.personID = personIDBD.intValue();
        }
        else {
            this.personID = 0;
        }
    }
/**
 * get the personID for this person
 *
 * @return the PersonID
 * @see neo.xredsys.api.Person
 */
    @Override
    public int getPersonID() {
        return personID;
    }
/**
 * get the PersonID as a BigDecimal
 *
 * @return the PersonIDBD
 * @see neo.xredsys.api.Person
 */
    public BigDecimal getPersonIDBD() { return personIDBD; }

    public void setArticleLogID(int articleLogID) { 
        this.articleLogID = articleLogID;
        // Keeps the BigDecimal form used by the fossil key in step with the int.
        articleLogIDBD = BigDecimal.valueOf(articleLogID);
    }

    public void setArticleLogIDBD(BigDecimal articleLogIDBD) { 
        this.articleLogIDBD = articleLogIDBD;
        
        // Null gives 0, and a fraction is dropped, as in setPersonIDBD.
        if (articleLogIDBD != null) 
            this.articleLogID = articleLogIDBD.intValue();
        else
            this.articleLogID = 0;
    }
    @Override
    public int getArticleLogID() { return articleLogID; }
  public BigDecimal getArticleLogIDBD() { return articleLogIDBD; }

    /**
     * set the article ID for this ArticleLog entry. This will id the
     * specific article operated on by this user.
     * @param articleID  the ID for the article
     */
    public void setArticleID(int articleID)
    {
        this.articleID = articleID;
        // Keeps articleIDBD, the form the fossil maps, in step with the int.
        articleIDBD = BigDecimal.valueOf(articleID);
    }

    /**
     * set the article ID for this ArticleLog entry. This will id the
     * specific article operated on by this user.
     * @param articleIDBD
     */
    public void setArticleIDBD(BigDecimal articleIDBD) {
        this.articleIDBD = articleIDBD;

        // Null gives 0, and a fraction is dropped, as in setPersonIDBD.
        if (articleIDBD != null)
        this.articleID = articleIDBD.intValue();
        else
            this.articleID = 0;
    }

    /**
     * get the article ID for this ArticleLog entry. This will id the
     * specific article operated on by this user.
     * @return article's ID
     */
    public int getArticleID() { return articleID; }

    /**
     * get the article ID for this ArticleLog entry. This will id the
     * specific article operated on by this user as a BigDecimal ID for
     * database ops
     * @return the article ID as a BigDecimal
     */
    public BigDecimal getArticleIDBD() { return articleIDBD; }

    public void setCodeID(int codeID) { 
        this.codeID = codeID;
        // Keeps codeIDBD, the form the fossil maps, in step with the int.
        codeIDBD = BigDecimal.valueOf(codeID);
    }
    public void setCodeIDBD(BigDecimal codeIDBD) { 
        this.codeIDBD = codeIDBD;
        
        // Null gives 0, and a fraction is dropped, as in setPersonIDBD.
        if (codeIDBD != null)
            this.codeID = codeIDBD.intValue();
        else
            this.codeID = 0;
    }
    @Override
    public int getCodeID() {
        return codeID;
    }
    public BigDecimal getCodeIDBD() {
        return codeIDBD;
    }

    
}
