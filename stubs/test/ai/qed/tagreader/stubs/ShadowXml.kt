// Stand-in for the phone's native (Expat) XML parser, which Robolectric lacks: a shadow of
// android.util.Xml that hands SAX parsing to the JDK's parser, namespace-aware as on Android.
package ai.qed.tagreader.stubs

import android.util.Xml
import javax.xml.parsers.SAXParserFactory
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.xml.sax.XMLReader

@Implements(Xml::class)
class ShadowXml {
    companion object {
        @JvmStatic
        @Implementation
        fun newXMLReader(): XMLReader =
            SAXParserFactory.newInstance().apply { isNamespaceAware = true }.newSAXParser().xmlReader
    }
}
