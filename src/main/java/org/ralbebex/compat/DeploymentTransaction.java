/*
 * Builds a deployment in a staging directory inside the canonical private root, then publishes it
 * by renaming it to ralbebex-game without ever overwriting. The public constructor makes a randomly
 * named stage; prepare reuses the fixed name ralbebex-resource-stage-v2 after clearing any
 * leftover. Callers fill directory(), call commit, and close the transaction; close deletes the
 * stage unless commit succeeded. Deletion walks the tree and checks that every directory is still
 * inside the stage and not a link.
 */
package org.ralbebex.compat;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;

/** Owns one staging directory and commits it only once. */
public final class DeploymentTransaction implements AutoCloseable {
  private final Path privateRoot;
  private final Path stage;
  /**
   * Set only after the rename succeeds; it blocks a second commit and stops close from deleting
   * the published tree.
   */
  private boolean committed;

  public DeploymentTransaction(File privateDir) throws IOException {
    privateRoot = privateDir.getCanonicalFile().toPath();
    if (!Files.isDirectory(privateRoot, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("游戏私有目录无效");
    }
    stage = Files.createTempDirectory(privateRoot, "ralbebex-stage-");
  }

  private DeploymentTransaction(Path root, Path stage) {
    privateRoot = root;
    this.stage = stage;
  }

  /**
   * privateRoot must already be canonical, because the cleanup checks compare each path with its
   * canonical form.
   */
  static DeploymentTransaction prepare(Path privateRoot) throws IOException {
    Path stage = privateRoot.resolve("ralbebex-resource-stage-v2");
    DeploymentTransaction transaction = new DeploymentTransaction(privateRoot, stage);
    // A leftover stage from an earlier run is removed first; createDirectory would fail if it
    // still existed.
    transaction.removeStage();
    Files.createDirectory(stage);
    return transaction;
  }

  public File directory() {
    return stage.toFile();
  }

  /** Writes the deployment marker into the stage, then publishes the stage. */
  public void commit(File finalDirectory, String marker) throws IOException {
    // The target must be exactly privateRoot/ralbebex-game, and marker must be 64 lowercase hex
    // characters.
    if (!finalDirectory.getName().equals("ralbebex-game")
        || finalDirectory.getParentFile() == null
        || !finalDirectory.getParentFile().getCanonicalFile().toPath().equals(privateRoot)
        || committed
        || !marker.matches("[0-9a-f]{64}")) {
      throw new IOException("游戏部署提交目标无效");
    }
    Path destination = privateRoot.resolve("ralbebex-game");
    // An existing game directory is never replaced; the stage stays uncommitted and close removes
    // it.
    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("已有游戏目录未覆盖，存档已保留");
    }
    assertOwnedDirectory(stage);
    // CREATE_NEW makes commit fail if the staged content already holds a .ralbebex-deployment file.
    try (Writer writer = new OutputStreamWriter(
        Files.newOutputStream(stage.resolve(".ralbebex-deployment"),
            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE),
        StandardCharsets.UTF_8)) {
      writer.write(marker + "\n");
    }
    // If the rename fails, committed stays false and close cleans the stage.
    Files.move(stage, destination);
    committed = true;
  }

  /**
   * The path must lie under the stage, must not be a symlink and must equal its canonical form.
   */
  private void assertOwnedDirectory(Path path) throws IOException {
    if (!path.startsWith(stage)
        || Files.isSymbolicLink(path)
        || !path.toFile().getCanonicalFile().toPath().equals(path)) {
      throw new IOException("临时部署目录已改变，停止清理");
    }
  }

  @Override
  public void close() throws IOException {
    if (!committed) removeStage();
  }

  private void removeStage() throws IOException {
    if (Files.notExists(stage, LinkOption.NOFOLLOW_LINKS)) return;
    if (!Files.isDirectory(stage, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("临时部署路径不是普通目录");
    }
    assertOwnedDirectory(stage);
    // walkFileTree does not follow links by default, so a link inside the stage is deleted itself,
    // not its target.
    Files.walkFileTree(stage, new SimpleFileVisitor<Path>() {
      @Override
      public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes)
          throws IOException {
        assertOwnedDirectory(directory);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult visitFile(Path file, BasicFileAttributes attributes)
          throws IOException {
        if (!file.startsWith(stage)) throw new IOException("临时资源路径越界");
        Files.delete(file);
        return FileVisitResult.CONTINUE;
      }

      @Override
      public FileVisitResult postVisitDirectory(Path directory, IOException failure)
          throws IOException {
        // A listing failure is rethrown, and a directory is deleted only after its contents.
        if (failure != null) throw failure;
        assertOwnedDirectory(directory);
        Files.delete(directory);
        return FileVisitResult.CONTINUE;
      }
    });
  }
}
