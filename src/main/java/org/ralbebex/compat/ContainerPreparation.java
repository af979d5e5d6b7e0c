/*
 * Checks the compatibility container tree under privateDir/imagefs/home before and after a
 * container is published. preserveUnpublished scans the xuser-N directories. Any directory without
 * a .container file, other than currentIndex, is moved into ralbebex-unfinished-containers under a
 * UUID-suffixed name, and the method returns how many were moved. A positive currentIndex must
 * match an existing directory with metadata. verifyPublished checks one container afterwards, and
 * every failure raises the same IOException.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

final class ContainerPreparation {
  private static final LinkOption NO_LINKS = LinkOption.NOFOLLOW_LINKS;

  private ContainerPreparation() {}

  /**
   * currentIndex of zero or less means no committed container is expected; otherwise it must be
   * present and complete.
   */
  static int preserveUnpublished(File privateDir, int currentIndex) throws IOException {
    Path root = privateDir.getCanonicalFile().toPath();
    requireDirectory(root);
    Path imagefs = root.resolve("imagefs");
    Path home = imagefs.resolve("home");
    // A missing imagefs or home is accepted only when no current container is expected.
    if (Files.notExists(imagefs, NO_LINKS)) {
      requireNoMissingCommit(currentIndex);
      return 0;
    }
    requireDirectory(imagefs);
    if (Files.notExists(home, NO_LINKS)) {
      requireNoMissingCommit(currentIndex);
      return 0;
    }
    requireDirectory(home);

    List<Path> pending = new ArrayList<>();
    boolean found = false;
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(home, "xuser-*")) {
      for (Path userDir : stream) {
        // Regular files matching the pattern are skipped; anything else must be a real, canonical
        // directory.
        if (Files.isRegularFile(userDir, NO_LINKS)) continue;
        requireDirectory(userDir);
        String name = userDir.getFileName().toString();
        int index;
        try {
          index = Integer.parseInt(name.substring("xuser-".length()));
        } catch (NumberFormatException exception) {
          throw invalidMetadata();
        }
        // The round trip rejects names such as "xuser-01" or "xuser-+1": parseInt gives 1, but
        // "xuser-1" differs from the name.
        if (index <= 0 || !name.equals("xuser-" + index)) throw invalidMetadata();
        Path metadata = userDir.resolve(".container");
        boolean hasMetadata = !Files.notExists(metadata, NO_LINKS);
        // The current container lacking metadata throws instead of being archived; only other
        // metadata-less directories are queued.
        if (hasMetadata || index == currentIndex) {
          verifyMetadata(metadata);
          if (index == currentIndex) found = true;
        } else {
          pending.add(userDir);
        }
      }
    }
    // For example, with currentIndex 3 and no xuser-3 directory, this throws.
    if (!found) requireNoMissingCommit(currentIndex);
    if (pending.isEmpty()) return 0;

    Path archiveRoot = root.resolve("ralbebex-unfinished-containers");
    if (Files.notExists(archiveRoot, NO_LINKS)) Files.createDirectory(archiveRoot);
    requireDirectory(archiveRoot);
    for (Path source : pending) {
      // Metadata is checked again just before the move, so a container that gained .container
      // since the scan stops the loop instead of being archived.
      if (!Files.notExists(source.resolve(".container"), NO_LINKS)) throw invalidMetadata();
      // The random suffix keeps repeated archives of the same xuser name from colliding.
      Files.move(source, archiveRoot.resolve(source.getFileName() + "-" + UUID.randomUUID()),
          StandardCopyOption.ATOMIC_MOVE);
    }
    return pending.size();
  }

  static void verifyPublished(File privateDir, int index) throws IOException {
    Path imagefs = privateDir.getCanonicalFile().toPath().resolve("imagefs");
    Path home = imagefs.resolve("home");
    Path user = home.resolve("xuser-" + index);
    requireDirectory(imagefs);
    requireDirectory(home);
    requireDirectory(user);
    verifyMetadata(user.resolve(".container"));
  }

  private static void verifyMetadata(Path metadata) throws IOException {
    if (!Files.isRegularFile(metadata, NO_LINKS)
        || !Files.isReadable(metadata)
        || Files.size(metadata) == 0L) throw invalidMetadata();
  }

  /**
   * Comparing with the canonical form rejects paths that pass through symlinks, which the NOFOLLOW
   * check alone would miss for parent components.
   */
  private static void requireDirectory(Path path) throws IOException {
    if (!Files.isDirectory(path, NO_LINKS)
        || !path.toFile().getCanonicalFile().toPath().equals(path)) throw invalidMetadata();
  }

  private static void requireNoMissingCommit(int currentIndex) throws IOException {
    if (currentIndex > 0) throw invalidMetadata();
  }

  private static IOException invalidMetadata() {
    return new IOException("已有的兼容容器配置不完整或无法读取。已保留游戏文件与存档。");
  }
}
