package app.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

import model.Category;
import model.CategoryEntry;
import model.CategoryField;
import model.CategoryRepository;

/**
 * Writes a {@link CategoryRepository} as XML; {@link DataXmlReader} reads it back.
 */
public class DatabaseXmlWriter {
    private XmlSerializer xml;

    private void attribute(String name, Object value) throws IOException {
        if (value != null) {
            xml.attribute(null, name, value instanceof Date ? Long.toString(((Date) value).getTime()) : value.toString());
        }
    }

    private void writeCategory(Category category) throws IOException {
        xml.startTag(null, "category");
        attribute("id", category.getId());
        attribute("name", category.getName());
        attribute("image", category.getImageUri());
        attribute("color", category.getImageColor());
        attribute("position", category.getPosition());
        attribute("created", category.getCreated());
        attribute("modified", category.getModified());
        final List<CategoryField> fields = category.getFields();
        for (CategoryField field : fields) {
            xml.startTag(null, "field");
            attribute("name", field.getName());
            attribute("hidden", field.isHidden());
            xml.endTag(null, "field");
        }
        for (CategoryEntry entry : category.getEntries()) {
            xml.startTag(null, "entry");
            attribute("created", entry.getCreatedAt());
            attribute("modified", entry.getModifiedAt());
            for (Map.Entry<CategoryField, String> value : entry.getValues().entrySet()) {
                final int index = fields.indexOf(value.getKey());
                if (index < 0) {
                    continue;
                }
                xml.startTag(null, "value");
                attribute("field", index);
                xml.text(value.getValue());
                xml.endTag(null, "value");
            }
            xml.endTag(null, "entry");
        }
        xml.endTag(null, "category");
    }

    public void write(CategoryRepository repo, OutputStream out) throws IOException, XmlPullParserException {
        xml = XmlPullParserFactory.newInstance().newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.startTag(null, "wallet");
        attribute("level", repo.getSyncLevel().getLevel());
        for (Category category : repo.getCategories()) {
            writeCategory(category);
        }
        xml.endTag(null, "wallet");
        xml.endDocument();
    }
}
