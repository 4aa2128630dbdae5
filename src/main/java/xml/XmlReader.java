package xml;

import java.io.IOException;

import com.android.org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParserException;

/** The pull parser of the form readers; a parse error comes out as an IOException
 * (an unchecked one from getEventType, which XmlPullParser declares). */
public class XmlReader extends KXmlParser {
   public int next() throws IOException {
      try {
         return super.next();
      } catch (XmlPullParserException e) {
         throw new IOException(e);
      }
   }

   public int getEventType() {
      try {
         return super.getEventType();
      } catch (XmlPullParserException e) {
         throw new IllegalStateException(e);
      }
   }

   public void require(int type, String namespace, String name) throws IOException {
      try {
         super.require(type, namespace, name);
      } catch (XmlPullParserException e) {
         throw new IOException(e);
      }
   }

   public String nextText() throws IOException {
      try {
         return super.nextText();
      } catch (XmlPullParserException e) {
         throw new IOException(e);
      }
   }
}
