package app.xml;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;
import model.CategoryRepository;

/**
 * Reads the XML that {@link DatabaseXmlWriter} writes.
 */
public class DataXmlReader {
    private XmlPullParser xml;

    private int intAttribute(String name) {
        return Integer.parseInt(xml.getAttributeValue(null, name));
    }

    private Date dateAttribute(String name) {
        final String value = xml.getAttributeValue(null, name);
        return value == null ? null : new Date(Long.parseLong(value));
    }

    public CategoryRepository readData(InputStream in) throws IOException, XmlPullParserException {
        xml = XmlPullParserFactory.newInstance().newPullParser();
        xml.setInput(in, "UTF-8");
        final CategoryRepository repo = new CategoryRepository();
        Category category = null;
        CategoryEntry entry = null;
        for (int event = xml.next(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            final String tag = xml.getName();
            if ("wallet".equals(tag)) {
                repo.getSyncLevel().setLevel(intAttribute("level"));
            } else if ("category".equals(tag)) {
                category = new Category(xml.getAttributeValue(null, "name"), intAttribute("id"),
                        xml.getAttributeValue(null, "image"), intAttribute("color"));
                category.setPosition(intAttribute("position"));
                category.setCreated(dateAttribute("created"));
                category.setModified(dateAttribute("modified"));
                repo.getCategories().add(category);
            } else if ("field".equals(tag)) {
                category.getFields().add(new CategoryField(xml.getAttributeValue(null, "name"),
                        Boolean.parseBoolean(xml.getAttributeValue(null, "hidden"))));
            } else if ("entry".equals(tag)) {
                entry = new CategoryEntry(category);
                entry.setCreatedAt(dateAttribute("created"));
                entry.setModifiedAt(dateAttribute("modified"));
                category.getEntries().add(entry);
            } else if ("value".equals(tag)) {
                final CategoryField field = category.getFields().get(intAttribute("field"));
                entry.getValues().put(field, xml.nextText());
            }
        }
        return repo;
    }
}
