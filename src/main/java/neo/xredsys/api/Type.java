/*
 * Represents a type value identified by a category and a numeric id, with a display name and an
 * optional property table; its setters all refuse change. Categories are fixed singletons, and
 * Category.readResolve maps a deserialized category back to the matching singleton, so the
 * identity comparison in equals still holds after serialization. Equality is category identity
 * plus id, and equals(String) first resolves the name through the type manager.
 */
package neo.xredsys.api;

import java.io.Serializable;
import java.util.Hashtable;

public class Type implements IOAtom, Serializable
{
	public static class Category implements Serializable
	{
		private final String mName;
		
		Category(String pName)
		{	
			mName = pName;
		}
		
		@Override
		public String toString()
		{
			return "CATEGORY: " + mName; 
		}

		private Object readResolve()
		{
			// Must list every category constant; one left out here comes back from deserialization
			// as a separate object and never equals types built with the constant.
			Category[] all = { EntityType, EntityStateType, SectionType, SectionStateType, PoolType,
					PoolRuleType, ArticleType, LayoutType, ArticleContentType, ArticleVariant,
					ArticlePoolStateType, ArticleStateType, ArticleReferenceType, PersonArticleRoleType,
					AgreementType, Language, UserStatus, RelationType };
			for (Category c : all)
				if (c.mName.equals(mName))
					return c;
			// An unknown name keeps the deserialized object itself.
			return this;
		}
	}
	
	public final static Category EntityType = new Category("EntityType");
	public final static Category EntityStateType = new Category("EntityStateType");
	public final static Category SectionType = new Category("SectionType");
	public final static Category SectionStateType = new Category("SectionStateType");
	public final static Category PoolType = new Category("PoolType");
	public final static Category PoolRuleType = new Category("PoolRuleType");
	public final static Category ArticleType = new Category("ArticleType");
    public final static Category LayoutType = new Category("LayoutType");
    public final static Category ArticleContentType = new Category("ArticleContentType");
    public final static Category ArticleVariant = new Category("ArticleVariant");
    public final static Category ArticlePoolStateType = new Category("ArticlePoolStateType");
	public final static Category ArticleStateType = new Category("ArticleStateType");
	public final static Category ArticleReferenceType = new Category("ArticleReferenceType");
	public final static Category PersonArticleRoleType = new Category("PersonArticleRoleType");
	public final static Category AgreementType = new Category("AgreementType");
	public final static Category Language = new Category("Language");
	public final static Category UserStatus = new Category("UserStatus");
    public final static Category RelationType = new Category("RelationType");

	/**
	 * Holds fifteen of the eighteen categories: SectionStateType, ArticleVariant and AgreementType
	 * are not included.
	 */
	public final static neo.xredsys.api.Type.Category[] AllCategories =
        { EntityType, EntityStateType, SectionType, PoolType, PoolRuleType,
				 ArticleType, LayoutType, ArticleContentType, ArticlePoolStateType, ArticleStateType,
				 ArticleReferenceType, PersonArticleRoleType, Language,RelationType, UserStatus };

	protected Category category;
	protected int id;
	protected String name;
	/**
	 * Null when the three-argument constructor is used.
	 */
	protected Hashtable properties;


	public Type(Category pCategory, int pId, String pName)
    {
    	category = pCategory;
	    id = pId;
        name = pName;		
	}


	public Type(Category pCategory, int pId, String pName, Hashtable pProperties)
    {
		this(pCategory, pId, pName); 

        properties = pProperties;	
	}

	
	public Category getCategory()
    {
    	return category;
    }
    
	/**
	 * Do not use this method!
	 */
	public void setCategory(Category pCategory)
    {
		// All three setters throw, so category, id and name cannot be changed through them after
		// construction.
		throw new UnsupportedOperationException("Do not use this method");
	}

	public int getId()
    {
        return id;
    }
    

    /**
     * Do not use this method!
     */
    public void setId(int pId)
    {
        throw new UnsupportedOperationException("Do not use this method");
    }

    
    public String getName()
    {
    	return name;
    }

	
    /**
     * Do not use this method!
     */
    public void setName(String pName)
    {
    	throw new UnsupportedOperationException("Do not use this method");
    }
    
	
    public String toString()
    {
        return getClass().getName() + " (" +
        		getId() + ", " +
                getName() +
                ")";
    }


	@Override
	public int hashCode()
	{
		// Consistent with equals, since equal types share an id; types in different categories
		// with the same id share a hash but are not equal.
		return id;
	}

	@Override
	public boolean equals(Object pOther)
	{
	    if (!(pOther instanceof Type))
	        return false;
	    else
	        return ((Type) pOther).getCategory() == category && ((Type) pOther).getId() == id;
    }


    public boolean equals(String pName)
    {
        Type t;
        
        try
        {
            // Looks the name up within this type's category; any exception gives false, and a null
            // result also gives false because null is not a Type.
            t = IOAPI.getAPI().getTypeManager().getType(category, pName);
        }
        catch (Exception e)
        {
            return false;
        }
        
        return equals(t);
    }
}
