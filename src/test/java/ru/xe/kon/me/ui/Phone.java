package ru.xe.kon.me.ui;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;
import javax.microedition.lcdui.Displayable;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import ru.xe.kon.core.KonFacadeImplFile;
import ru.xe.kon.core.KonHttpFacadeImplMod;

/**
 * Runs the MIDlet in MicroEmulator, in-process and headless, the way the phone starts it; the record
 * stores are files under a home of the test's own, so that they outlive a restart.
 */
final class Phone {
  private static final File HOME;

  static {
    try {
      HOME = Files.createTempDirectory("phone").toFile();
    } catch (IOException ex) {
      throw new IllegalStateException(ex);
    }
    // Set before any start, so MicroEmulator's file record stores go under this temporary home.
    System.setProperty("user.home", HOME.getPath());
  }

  /** Starts the MIDlet against the server; the static state of an earlier run is gone, as in a new VM. */
  static KogdaNamaz start(String server) {
    System.setProperty("kon.server", server);
    // Static fields survive between starts in one JVM, so they are reset here by hand.
    KonFacadeImplFile.first = false;
    KonHttpFacadeImplMod.errorString = null;
    Headless.main(new String[] {"--usesystemclassloader", "--rms", "file", "--quiet", KogdaNamaz.class.getName()});
    return (KogdaNamaz) MIDletBridge.getCurrentMIDlet();
  }

  /** A new phone: no record stores. */
  static void wipe() throws IOException {
    File stores = new File(HOME, ".microemulator");
    if (stores.exists()) {
      try (Stream<java.nio.file.Path> paths = Files.walk(stores.toPath())) {
        // Reverse order deletes files before the folders that hold them.
        paths.sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile).forEach(File::delete);
      }
    }
  }

  /** An address where no server answers. */
  static String noServer() throws IOException {
    // The port was free when bound and is closed again, so connections to it are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      return "http://localhost:" + socket.getLocalPort() + "/";
    }
  }

  /** What the display shows once it has settled. */
  static Displayable current(KogdaNamaz midlet) throws InterruptedException {
    // The screen changes on other threads; this pause lets those changes land.
    Thread.sleep(300);
    return midlet.getDisplay().getCurrent();
  }
}
