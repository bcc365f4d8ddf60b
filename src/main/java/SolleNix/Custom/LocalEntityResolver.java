package SolleNix.Custom;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves DTDs by public id to local files, so that documents naming them parse without a
 * network. Other entities are left to the parser.
 */
public class LocalEntityResolver implements EntityResolver {
	Map<String, File> dtds = new HashMap<String, File>();
	
	public void storeDTD(String publicId, File dtd) {
		dtds.put(publicId, dtd);
	}
	
	public InputSource resolveEntity(String publicId, String systemId) {
		File dtd = (publicId == null) ? null : dtds.get(publicId);
		return (dtd == null) ? null : new InputSource(dtd.toURI().toString());
	}
}
