/*
 * Stores a hand-built JPEG carrying EXIF and IPTC values and checks that they come back as storage
 * headers. It then saves an article whose BINARY field links the image, and checks that the
 * transaction filter copied width, height and a key/value metadata list into the article's fields.
 * A second test calls the filter's doUpdate directly on an unsaved article. It shows that links to
 * non-image binaries are not looked up, while an image link to a missing binary raises
 * FilterException.
 */
package com.drasatia.storage.metadata;

import static com.drasatia.storage.StorageTestSupport.headers;
import static com.drasatia.storage.StorageTestSupport.named;
import static java.util.Collections.singletonList;
import static neo.xredsys.api.ArticleTestSupport.admin;
import static neo.xredsys.api.ArticleTestSupport.newArticle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.URI;
import java.security.PrivilegedExceptionAction;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.security.auth.Subject;

import com.drasatia.domain.Link;
import com.drasatia.storage.Storage;

import neo.nursery.TestEngine;
import neo.xredsys.api.Article;
import neo.xredsys.api.ArticleTestSupport;
import neo.xredsys.api.ArticleTransaction;
import neo.xredsys.api.FilterException;
import neo.xredsys.api.IOAPI;
import neo.xredsys.api.Publication;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Metadata of stored images (EXIF, IPTC, ImageIO, mime type) and its injection into the fields
 * of the article that links the image, by the transaction filter the program adds to the object
 * updater.
 */
public class MetadataInjectionTest {

    /**
     * The relation given to each Link put into the BINARY field.
     */
    private static final String EDIT_MEDIA = "com.drasatia.edit-media";

    /**
     * Created once for the class and shared by both tests, like the admin subject the articles are
     * created as.
     */
    private static Publication sPublication;

    private static Subject sAdmin;

    @BeforeClass
    public static void createPublication() throws Exception {
        sPublication = ArticleTestSupport.createPublication("hsmetadata");
        sAdmin = admin(sPublication);
    }

    @Test
    public void theMetadataOfAStoredImageIsInjectedIntoTheArticleThatLinksIt() throws Exception {
        Storage storage = TestEngine.lookup("/com/drasatia/storage/Storage");
        final URI uri = storage.create(new ByteArrayInputStream(photo()), named("photo.jpg"));
        Map<String, Object> headers = headers(storage, uri);
        assertEquals(singletonList("image/jpeg"), headers.get(Storage.MIME_TYPE));
        assertEquals(singletonList("TestCam"), headers.get("Make"));
        assertEquals(singletonList("Harbour at dawn"), headers.get("Caption/Abstract"));

        // Runs as the publication's admin so that the article can be created.
        Article picture = TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Article>() {
            public Article run() throws Exception {
                ArticleTransaction article = newArticle(sPublication, "picture", "Harbour");
                article.setFieldValue("BINARY", new Link(uri, EDIT_MEDIA, "image/jpeg", null));
                article.create();
                article.release();
                // The article is loaded again after release, so the fields read below are the
                // stored ones, including what the filter wrote.
                return IOAPI.getAPI().getObjectLoader().getArticle(article.getId());
            }
        });
        // The image is 40 × 30, and the fields hold the sizes as strings.
        assertEquals("40", picture.getFieldValue("WIDTH"));
        assertEquals("30", picture.getFieldValue("HEIGHT"));
        // Each metadata entry is a map with KEY and VALUE, so the camera make is looked for as
        // such a map.
        List<?> metadata = (List<?>) picture.getFieldValue(DefaultMetadataInjector.METADATA_FIELD_NAME);
        Map<String, String> make = new HashMap<String, String>();
        make.put("KEY", "Make");
        make.put("VALUE", "TestCam");
        assertTrue(String.valueOf(metadata), metadata.contains(make));
    }

    @Test
    public void onlyAnImageLinkIsLookedUpAndAMissingImageFailsTheFilter() throws Exception {
        final MetadataInjectionTransactionFilter filter =
            TestEngine.lookup("/com/drasatia/storage/metadata/MetadataInjectionFilter");
        final URI missing = URI.create("2000/1/1/0/missing.jpg");
        TestEngine.runAs(sAdmin, new PrivilegedExceptionAction<Void>() {
            public Void run() throws Exception {
                ArticleTransaction article = newArticle(sPublication, "picture", "Missing");
                try {
                    // There is no BINARY value yet, so the filter must pass.
                    filter.doUpdate(article);
                    article.setFieldValue("BINARY", new Link(missing, EDIT_MEDIA, "text/plain", null));
                    // A text/plain link to the same missing path also passes, as only image links
                    // are looked up.
                    filter.doUpdate(article);
                    article.setFieldValue("BINARY", new Link(missing, EDIT_MEDIA, "image/jpeg", null));
                    try {
                        filter.doUpdate(article);
                        fail("an article linking a missing image is filled");
                    } catch (FilterException expected) {
                    }
                } finally {
                    // Released in finally, so the article is let go also when an assertion fails.
                    article.release();
                }
                return null;
            }
        });
    }

    /**
     * A 40x30 JPEG with an EXIF segment naming the camera make and a Photoshop segment with an
     * IPTC caption.
     */
    private static byte[] photo() throws Exception {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        // The offset below adds 4 bytes for the start-of-image marker and the APP0 marker to the
        // APP0 length. That length counts its own two bytes, so the sum points at the marker after
        // the segment. This relies on ImageIO writing the JFIF segment first.
        byte[] image = jpeg.toByteArray();
        // after the start of image and the JFIF segment
        int offset = 4 + ((image[4] & 0xff) << 8 | image[5] & 0xff);

        ByteArrayOutputStream exif = new ByteArrayOutputStream();
        DataOutputStream tiff = new DataOutputStream(exif);
        // The Exif identifier with two pad bytes comes first. It is followed by a TIFF header
        // whose MM means big-endian, the byte order DataOutputStream writes.
        tiff.writeBytes("Exif\0\0MM");
        // TIFF magic 42 comes first, then the first IFD at 8 bytes from the start of the TIFF
        // header, right after it, holding one entry.
        tiff.writeShort(42);
        tiff.writeInt(8);
        tiff.writeShort(1);
        tiff.writeShort(0x010F); // Make, ASCII, 8 characters at offset 26
        tiff.writeShort(2);
        // Count 8 covers the seven letters of TestCam and the closing NUL; as that is over four
        // bytes, the value is stored at an offset.
        tiff.writeInt(8);
        // 26 = 8 header bytes + 2 for the entry count + 12 for the entry + 4 for the next-IFD
        // offset, which is 0.
        tiff.writeInt(26);
        tiff.writeInt(0);
        tiff.writeBytes("TestCam\0");

        ByteArrayOutputStream photoshop = new ByteArrayOutputStream();
        DataOutputStream iptc = new DataOutputStream(photoshop);
        byte[] caption = "Harbour at dawn".getBytes("UTF-8");
        // The Photoshop identifier is followed by one 8BIM resource block with id 0x0404, the IPTC
        // block, and an empty padded name.
        iptc.writeBytes("Photoshop 3.0\0" + "8BIM");
        iptc.writeShort(0x0404);
        iptc.writeShort(0);
        // Size 5 + caption: the 0x1c tag marker, record 2, dataset 120 and a two-byte length
        // precede the text.
        iptc.writeInt(5 + caption.length);
        iptc.write(new byte[] {0x1c, 2, 120}); // 2:120 caption
        iptc.writeShort(caption.length);
        iptc.write(caption);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(out);
        data.write(image, 0, offset);
        data.writeShort(0xFFE1);
        // A segment length counts its own two bytes but not the marker.
        data.writeShort(exif.size() + 2);
        exif.writeTo(data);
        data.writeShort(0xFFED);
        data.writeShort(photoshop.size() + 2);
        photoshop.writeTo(data);
        data.write(image, offset, image.length - offset);
        return out.toByteArray();
    }
}
