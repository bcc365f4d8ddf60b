package SolleNix.Custom;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;

import org.apache.commons.compress.java.util.jar.Pack200;

/**
 * A class loader over jars. As the Main-Class of a jar that holds Pack200-packed jars, it
 * unpacks those that its manifest's Class-Path names, and starts the class named by the
 * HWCEmbeddedCL_MainClass attribute with them.
 */
public class EmbeddedClassLoader extends URLClassLoader {
	
	public EmbeddedClassLoader(URL[] urls, ClassLoader parent) {
		super(urls, parent);
	}
	
	public static void main(String[] args) throws Exception {
		File self = new File(EmbeddedClassLoader.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		List<URL> jars = new ArrayList<URL>();
		String main;
		try (JarFile jar = new JarFile(self)) {
			Attributes attributes = jar.getManifest().getMainAttributes();
			main = attributes.getValue("HWCEmbeddedCL_MainClass");
			String classpath = attributes.getValue(Attributes.Name.CLASS_PATH);
			if (classpath != null) {
				for (String name : classpath.split(" ")) {
					ZipEntry entry = jar.getEntry(name);
					if (entry == null) continue;
					ByteArrayOutputStream bytes = new ByteArrayOutputStream();
					try (InputStream is = jar.getInputStream(entry); JarOutputStream jos = new JarOutputStream(bytes)) {
						Pack200.newUnpacker().unpack(is, jos);
					}
					File unpacked = File.createTempFile("embedded", ".jar");
					unpacked.deleteOnExit();
					copyClasses(new JarInputStream(new ByteArrayInputStream(bytes.toByteArray())), unpacked);
					jars.add(unpacked.toURI().toURL());
				}
			}
		}
		EmbeddedClassLoader loader = new EmbeddedClassLoader(jars.toArray(new URL[jars.size()]), EmbeddedClassLoader.class.getClassLoader());
		Thread.currentThread().setContextClassLoader(loader);
		loader.loadClass(main).getMethod("main", String[].class).invoke(null, (Object)args);
	}
	
	/**
	 * Writes the unpacked jar to a file. Pack200 keeps no stack map frames, which class files
	 * from version 51 (Java 7) on must have, so such class files are marked as version 50, whose
	 * verifier needs none.
	 */
	static void copyClasses(JarInputStream in, File out) throws IOException {
		try (JarOutputStream jos = (in.getManifest() != null) ? new JarOutputStream(new FileOutputStream(out), in.getManifest()) : new JarOutputStream(new FileOutputStream(out))) {
			for (JarEntry e = in.getNextJarEntry(); e != null; e = in.getNextJarEntry()) {
				byte[] b = in.readAllBytes();
				if (e.getName().endsWith(".class") && (b.length > 8) && (((b[6] & 0xff) << 8 | (b[7] & 0xff)) > 50)) {
					b[6] = 0;
					b[7] = 50;
				}
				jos.putNextEntry(new JarEntry(e.getName()));
				jos.write(b);
			}
		}
	}
}
