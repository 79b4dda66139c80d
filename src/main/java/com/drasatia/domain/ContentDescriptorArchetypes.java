/*
 * Builds the shared property descriptors of the engine's own content and of article metadata as
 * static constants when the class is initialised, plus a fallback content descriptor. Small
 * private factories (value, text, required, list, picker) take a name, a label, a type or element
 * type and a read-only flag, and fill the remaining constructor arguments with nulls, so most
 * constants differ only in those inputs. The two map descriptors are constructed directly instead.
 * NULL_DESCRIPTOR is built in two passes through ContentDescriptorBuilder. isLegacyContentType is
 * a plain set lookup that does not touch any descriptor.
 */
package com.drasatia.domain;

import com.drasatia.domain.collection.CollectionPropertyDescriptor;
import com.drasatia.domain.constraint.CompositeConstraint;
import com.drasatia.domain.index.Group;
import com.drasatia.domain.index.GroupDescriptor;

import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The property descriptors that the engine's own content (sections, persons, publications, lists,
 * index pages) and the metadata of articles are made of, and the descriptor of content whose type
 * is unknown. Each name is also the key of the property's label in the resource bundles.
 */
public final class ContentDescriptorArchetypes {

    /**
     * MIME type given to every descriptor made by text, required and picker; descriptors made by
     * value and list carry no MIME type.
     */
    private static final String TEXT = "text/plain";

    /**
     * Matched by exact, case-sensitive string equality, so "com.drasatia.content.type.unresolved",
     * the type of NULL_DESCRIPTOR, is not a member and counts as an article type.
     */
    private static final Set<String> LEGACY_CONTENT_TYPES = new HashSet<String>(Arrays.asList(
            "com.drasatia.section", "com.drasatia.person", "com.drasatia.publication", "com.drasatia.list",
            "com.drasatia.inbox"));

    // content

    public static final PropertyDescriptor NAME = required("com.drasatia.name", "Name");
    /**
     * Labels are not unique: DISPLAY_URI, SECTION_URI and ADDRESS all read "Address", STATE and
     * CONTENT_STATE both read "State", and CHILDREN and CHILD_COUNT both read "Sub-sections", so
     * look properties up by name, never by label.
     */
    public static final PropertyDescriptor DISPLAY_NAME = text("com.drasatia.displayName", "Display name", true);
    public static final PropertyDescriptor DISPLAY_ID = value("com.drasatia.displayId", Integer.class, "Id", true);
    public static final PropertyDescriptor DISPLAY_URI = value("com.drasatia.displayUri", URI.class, "Address", true);
    public static final PropertyDescriptor PREVIEW_URI = value("com.drasatia.previewUri", URI.class, "Preview", true);
    public static final PropertyDescriptor TYPE = text("com.drasatia.type", "Type", true);
    public static final PropertyDescriptor STATE = text("com.drasatia.state", "State", false);
    /**
     * Unlike STATE, which holds its value as text, this holds a URI.
     */
    public static final PropertyDescriptor CONTENT_STATE = value("com.drasatia.contentState", URI.class, "State", false);
    public static final PropertyDescriptor PARENT = value("com.drasatia.parent", URI.class, "Parent", false);
    public static final PropertyDescriptor PUBLICATION = value("com.drasatia.publication", Link.class, "Publication", true);
    public static final PropertyDescriptor LOCK_URI = value("com.drasatia.lockUri", URI.class, "Lock", true);
    public static final PropertyDescriptor SOURCE = text("com.drasatia.source", "Source", false);
    public static final PropertyDescriptor SOURCEID = text("com.drasatia.sourceId", "Source id", false);
    public static final PropertyDescriptor CREATED_BY = text("com.drasatia.createdBy", "Created by", true);
    public static final PropertyDescriptor AUTHORS = list("com.drasatia.authors", "Authors", URI.class, false);
    public static final PropertyDescriptor TAGS = list("com.drasatia.tags", "Tags", URI.class, false);
    public static final PropertyDescriptor CREATE_DATE = value("com.drasatia.createDate", Date.class, "Created", true);
    public static final PropertyDescriptor EXPIRE_DATE = value("com.drasatia.expireDate", Date.class, "Expires", false);
    public static final PropertyDescriptor FIRST_PUBLISH_DATE =
            value("com.drasatia.firstPublishDate", Date.class, "First published", true);
    public static final PropertyDescriptor ACTIVATE_DATE = value("com.drasatia.activateDate", Date.class, "Activates", false);
    public static final PropertyDescriptor PUBLISHED_DATE = value("com.drasatia.publishedDate", Date.class, "Published", true);
    public static final PropertyDescriptor LAST_MODIFIED_DATE =
            value("com.drasatia.lastModifiedDate", Date.class, "Last modified", true);
    public static final PropertyDescriptor HOME_SECTION = value("com.drasatia.homeSection", URI.class, "Home section", false);
    public static final PropertyDescriptor LOCAL_HOME_SECTIONS =
            list("com.drasatia.localHomeSections", "Local home sections", URI.class, false);
    public static final PropertyDescriptor SECTIONS = list("com.drasatia.sections", "Sections", URI.class, false);
    public static final PropertyDescriptor PRIORITY = value("com.drasatia.priority", Integer.class, "Priority", false);
    /**
     * THUMBNAIL and PUBLICATION hold Link values, which keep relation, MIME type and title beside
     * the href, where most other pointers here are bare URIs.
     */
    public static final PropertyDescriptor THUMBNAIL = value("com.drasatia.thumbnail", Link.class, "Thumbnail", true);
    /** The related content of a type without relation types, under the default relation type's name. */
    public static final PropertyDescriptor RELATIONS = list("RELATED", "Related", ContentSummary.class, false);
    /** The content placed inside this content. */
    public static final PropertyDescriptor INLINE_RELATIONS = list("PART-OF", "Inline", ContentSummary.class, false);

    // sections

    public static final PropertyDescriptor SECTION_NAME = required("com.drasatia.sectionName", "Name");
    public static final PropertyDescriptor UNIQUE_NAME = text("com.drasatia.uniqueName", "Unique name", false);
    public static final PropertyDescriptor DIRECTORY_NAME = required("com.drasatia.directoryName", "Directory name");
    public static final PropertyDescriptor SECTION_URI = text("com.drasatia.sectionUri", "Address", false);
    public static final PropertyDescriptor SECTION_PATH = text("com.drasatia.sectionPath", "Path", true);
    /**
     * The list of children is flagged read-only while CHILD_COUNT gives its size as a separate
     * read-only Integer.
     */
    public static final PropertyDescriptor CHILDREN = list("com.drasatia.children", "Sub-sections", URI.class, true);
    public static final PropertyDescriptor CHILD_COUNT = value("com.drasatia.childCount", Integer.class, "Sub-sections", true);
    public static final PropertyDescriptor HIDDEN = value("com.drasatia.hidden", Boolean.class, "Hidden", false);
    public static final PropertyDescriptor INHERIT_ACCESS =
            value("com.drasatia.inheritAccess", Boolean.class, "Inherit access", false);
    public static final PropertyDescriptor VIRTUAL_SOURCE =
            value("com.drasatia.virtualSource", URI.class, "Virtual source", false);
    public static final PropertyDescriptor MIRRORED_SECTION =
            value("com.drasatia.mirroredSection", URI.class, "Mirrored section", true);
    public static final PropertyDescriptor MIRRORED_PUBLICATION =
            value("com.drasatia.mirroredPublication", URI.class, "Mirrored publication", true);
    public static final PropertyDescriptor ALLOWED_AS_HOME_SECTION =
            value("com.drasatia.allowedAsHomeSection", Boolean.class, "Allowed as home section", false);
    public static final PropertyDescriptor AGREEMENT_REQUIRED =
            value("com.drasatia.agreementRequired", Boolean.class, "Agreement required", false);
    public static final PropertyDescriptor AGREEMENT_INFO = text("com.drasatia.agreementInfo", "Agreement", false);
    public static final PropertyDescriptor AGREEMENT_TYPE = text("com.drasatia.agreementType", "Agreement type", false);
    public static final PropertyDescriptor SECTION_LAYOUT = text("com.drasatia.sectionLayout", "Section layout", false);
    public static final PropertyDescriptor ARTICLE_LAYOUT = text("com.drasatia.articleLayout", "Article layout", false);
    public static final PropertyDescriptor ACTIVE_INDEX_PAGE =
            value("com.drasatia.activeIndexPage", URI.class, "Active index page", false);
    public static final PropertyDescriptor INDEX_PAGES = list("com.drasatia.indexPages", "Index pages", URI.class, true);
    public static final PropertyDescriptor INBOXES = list("com.drasatia.inboxes", "Inboxes", URI.class, true);
    public static final PropertyDescriptor LISTS = list("com.drasatia.lists", "Lists", URI.class, true);
    public static final PropertyDescriptor DRAFT_PAGE_EXISTS =
            value("com.drasatia.draftPageExists", Boolean.class, "Draft page exists", true);
    /**
     * Built directly rather than through a helper, like FEATURES further down; these two map
     * descriptors carry no TEXT MIME type.
     */
    public static final PropertyDescriptor SECTION_PARAMETERS =
            new SpecializedMapPropertyDescriptor("com.drasatia.sectionParameters", "Parameters", null, null, null, false);

    // deleting and moving sections and content; the labels of the pickers name the section and
    // count its content through {name} and {count}

    public static final PropertyDescriptor SECTION_DELETE_TITLE = text("com.drasatia.section.delete.title", "Delete section", true);
    public static final PropertyDescriptor SECTION_DELETE_REPLACEMENT =
            picker("com.drasatia.section.delete.replacement", "Move the {count} articles of {name} to");
    public static final PropertyDescriptor SECTION_DELETE_CONFIRMATION =
            value("com.drasatia.section.delete.confirmation", Boolean.class, "Delete", false);
    public static final PropertyDescriptor SECTION_MOVE_TITLE = text("com.drasatia.section.move.title", "Move section", true);
    public static final PropertyDescriptor SECTION_MOVE_PARENT =
            picker("com.drasatia.section.move.parent", "Move {name} and its {count} articles to");
    public static final PropertyDescriptor CONTENT_MOVE_TITLE = text("com.drasatia.content.move.title", "Move content", true);
    public static final PropertyDescriptor CONTENT_MOVE_SECTION =
            picker("com.drasatia.content.move.section", "Move the {count} articles of {name} to");

    // persons

    public static final PropertyDescriptor USERNAME = text("com.drasatia.username", "User name", false);
    public static final PropertyDescriptor DESCRIPTION = text("com.drasatia.description", "Description", false);
    public static final PropertyDescriptor FIRST_NAME = text("com.drasatia.firstName", "First name", false);
    public static final PropertyDescriptor SUR_NAME = text("com.drasatia.surName", "Surname", false);
    public static final PropertyDescriptor OCCUPATION = text("com.drasatia.occupation", "Occupation", false);
    public static final PropertyDescriptor ADDRESS = text("com.drasatia.address", "Address", false);
    public static final PropertyDescriptor POSTAL_CODE = text("com.drasatia.postalCode", "Postal code", false);
    public static final PropertyDescriptor CITY = text("com.drasatia.city", "City", false);
    public static final PropertyDescriptor PHONE_WORK = text("com.drasatia.phoneWork", "Work phone", false);
    public static final PropertyDescriptor PHONE_MOBILE = text("com.drasatia.phoneMobile", "Mobile phone", false);
    public static final PropertyDescriptor PHONE_PRIVATE = text("com.drasatia.phonePrivate", "Private phone", false);
    public static final PropertyDescriptor EMAIL_ADDRESS = text("com.drasatia.emailAddress", "E-mail address", false);

    // publications, lists and index pages

    public static final PropertyDescriptor FEATURES =
            new SpecializedMapPropertyDescriptor("com.drasatia.features", "Features", null, null, null, false);
    public static final PropertyDescriptor LIST_URI = value("com.drasatia.listUri", URI.class, "List", true);
    public static final PropertyDescriptor CHANGELOG = value("com.drasatia.changelog", URI.class, "Changes", true);
    /** The layout group an index page is made from; its options hold the root group descriptors. */
    public static final PropertyDescriptor INDEX_PAGE_DESCRIPTOR =
            value("com.drasatia.indexPageDescriptor", GroupDescriptor.class, "Layout", false);
    /** The groups, areas and teasers of an index page. */
    public static final PropertyDescriptor INDEX_PAGE = value("com.drasatia.indexPage", Group.class, "Page", false);

    /**
     * The descriptor of content whose type is not known: one empty group, any property allowed,
     * and a summary descriptor of the same kind.
     */
    public static final ContentDescriptor NULL_DESCRIPTOR = nullDescriptor(nullDescriptor(null));

    /**
     * No instances are made; everything here is reached statically.
     */
    private ContentDescriptorArchetypes() {
    }

    /**
     * @return whether pContentType is one of the engine's own content types (sections, persons,
     *         publications, lists, inboxes) rather than an article type; the unresolved type of
     *         {@link #NULL_DESCRIPTOR} is an article type the TypeManager hands out
     */
    public static boolean isLegacyContentType(String pContentType) {
        // A null argument gives false here, because HashSet accepts a null lookup.
        return LEGACY_CONTENT_TYPES.contains(pContentType);
    }

    /**
     * Argument order follows the call in ListPropertyDescriptor: name, type, label, description,
     * MIME type, default value, constraints, modules, read-only; everything but name, type, label
     * and the flag is left null.
     */
    private static PropertyDescriptor value(String pName, Class<?> pType, String pLabel, boolean pReadOnly) {
        return new PropertyDescriptor(pName, pType, pLabel, null, null, null, null, null, pReadOnly);
    }

    /**
     * Same as value with the type fixed to String and the MIME type set to TEXT.
     */
    private static PropertyDescriptor text(String pName, String pLabel, boolean pReadOnly) {
        return new PropertyDescriptor(pName, String.class, pLabel, null, TEXT, null, null, null, pReadOnly);
    }

    /**
     * Always writable, with a single constraint whose message is built from the label, so
     * "Directory name" gives "Directory name may not be blank".
     */
    private static PropertyDescriptor required(String pName, String pLabel) {
        final List<Constraint> constraints = Collections.<Constraint>singletonList(
                CompositeConstraint.createRequiredConstraintForText(pLabel + " may not be blank"));
        return new PropertyDescriptor(pName, String.class, pLabel, null, TEXT, null, constraints, null, false);
    }

    /**
     * The element descriptor reuses the list's own name with the element type, so a ContentSummary
     * element type makes ContentDescriptor.isContentSummaryList true, as it is for RELATIONS and
     * INLINE_RELATIONS.
     */
    private static PropertyDescriptor list(String pName, String pLabel, Class<?> pElementType, boolean pReadOnly) {
        return new ListPropertyDescriptor(pName, pLabel, null, null, null, null, null,
                new PropertyDescriptor(pName, pElementType), pReadOnly);
    }

    /**
     * Unlike the other helpers this takes no read-only flag; it passes TEXT, false and otherwise
     * nulls.
     */
    private static PropertyDescriptor picker(String pName, String pLabel) {
        return new CollectionPropertyDescriptor(pName, pLabel, null, TEXT, null, null, null, false, null, null, null);
    }

    /**
     * Called twice by NULL_DESCRIPTOR: first with null, giving a descriptor with no summary, then
     * with that result, so the summary's own summary is null. The single group holds no
     * properties, so getPropertyDescriptor, getTitleProperty and getBinaryProperty all return null
     * and iterating yields nothing. Version stays 0, and allowing invalid properties lets content
     * of any shape pass.
     */
    private static ContentDescriptor nullDescriptor(ContentDescriptor pSummaryDescriptor) {
        return new ContentDescriptorBuilder("com.drasatia.content.type.unresolved")
                .setLabel("Unresolved content")
                .addPropertyGroup(new PropertyGroup("COM.DRASATIA.DEFAULT", Collections.<PropertyDescriptor>emptyList()))
                .setSummaryDescriptor(pSummaryDescriptor)
                .setAllowInvalidProperties(true)
                .toContentDescriptor();
    }
}
