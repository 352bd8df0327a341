/*
 * Builds a "Version Build" string once, when the class loads, from the manifest of the jar or file
 * this class was loaded from. If reading fails, the version stays "undetermined" and the build
 * part stays empty. The main method prints the resulting string.
 */
package valrorel.eft.adyen;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.CodeSource;
import java.security.ProtectionDomain;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;

import valrorel.eft.common.log.EPSLogger;

public final class Version {
  private final static EPSLogger log = EPSLogger.getEPSLogger(AdyenCore.class);

  public static final Integer MIN_POSJNI_V1 = 1;
  public static final Integer MIN_POSJNI_V2 = 16;
  public static final Integer MIN_POSJNI_V3 = 7;

  public static final String BUILD_VERSION;

  static {
    // Fallbacks kept if the manifest cannot be read.
    String version = "undetermined";
    String build = "";
    try {
      final ProtectionDomain protectionDomain = Version.class.getProtectionDomain();
      final CodeSource codeSource = protectionDomain.getCodeSource();
      final URL location = codeSource.getLocation();

      final Manifest manifest;
      // Opens the code source location as a jar stream and closes both streams once the manifest
      // is read.
      try (final InputStream inputStream = location.openStream();
          final JarInputStream jarInputStream = new JarInputStream(inputStream)) {
        manifest = jarInputStream.getManifest();
      }
      // JarInputStream returns null when the stream has no manifest, leaving the fallbacks in
      // place.
      if (manifest != null) {
        build = manifest.getMainAttributes().getValue("Build");
        version = manifest.getMainAttributes().getValue("Version");
      }
    } catch (final IOException e) {
      log.error("Failed to get version.", e);
    } finally {
      // The finally block assigns the final field after an IOException as well as on success.
      BUILD_VERSION = version + " " + build;
    }
  }

  public static void main(final String... args) {
    System.out.println(BUILD_VERSION);
  }

  /**
   * Private constructor, so only the static members are used.
   */
  private Version() {

  }
}
