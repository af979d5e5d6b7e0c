/*
 * Installs or re-verifies one runtime component, then records a receipt for it in
 * root/gamepacker-component-receipts. refresh checks the inputs and the root first, then asks the
 * Installer to verify. Only if verification fails does it install and verify again. After that it
 * compares the receipt on disk with the expected text and rewrites the receipt only when it
 * differs, using a synced temporary file and an atomic rename. The receipt name is a SHA-256 of
 * target and component, computed by the public sha256 helper.
 */
package org.ralbebex.compat;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class ComponentPayloadRefresh {
  /**
   * verify is always called first; install runs only when that returns false, and verify must then
   * pass. An exception from either call leaves the receipt untouched.
   */
  public interface Installer {
    boolean install() throws Exception;
    boolean verify() throws Exception;
  }

  /**
   * installed is true only when install ran in this call; receiptChanged is false when the
   * existing receipt already matched.
   */
  public static final class Result {
    public final boolean installed;
    public final boolean receiptChanged;
    public final String payloadSha256;

    private Result(boolean installed, boolean receiptChanged, String payloadSha256) {
      this.installed = installed;
      this.receiptChanged = receiptChanged;
      this.payloadSha256 = payloadSha256;
    }
  }

  private ComponentPayloadRefresh() {}

  /**
   * The static synchronized method keeps two refreshes in this process from racing on the same
   * receipt file.
   */
  public static synchronized Result refresh(File root,
      String target,
      String component,
      String payloadSha256,
      Installer installer) throws Exception {
    validate(target, component, payloadSha256);
    if (installer == null) throw new IOException("组件安装器缺失");
    Path rootPath = root.toPath();
    // The root is checked before canonicalisation, so a root that is itself a symlink is rejected
    // rather than resolved.
    if (!Files.isDirectory(rootPath, LinkOption.NOFOLLOW_LINKS) || Files.isSymbolicLink(rootPath)) {
      throw new IOException("组件状态根目录无效");
    }
    Path state = root.getCanonicalFile().toPath();
    Path receipts = state.resolve("gamepacker-component-receipts");
    if (Files.exists(receipts, LinkOption.NOFOLLOW_LINKS)
        && !Files.isDirectory(receipts, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("组件状态目录无效");
    }
    Files.createDirectories(receipts);
    // The canonical receipts directory must sit directly under the canonical root, so a receipts
    // entry that links elsewhere fails here.
    if (!receipts.toFile().getCanonicalFile().toPath().getParent().equals(state)) {
      throw new IOException("组件状态目录越界");
    }
    // Hashing "target\ncomponent" gives a flat 64-hex file name even though component contains
    // slashes, e.g. "imagefs" plus "box64/box64-0.3.tzst".
    String key = sha256(new ByteArrayInputStream(
        (target + "\n" + component).getBytes(StandardCharsets.UTF_8)));
    Path destination = receipts.resolve(key + ".receipt");
    if (Files.exists(destination, LinkOption.NOFOLLOW_LINKS)
        && !Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("组件状态文件无效");
    }
    // Receipt text is a version line "1", then target, component and fingerprint, each ending in a
    // newline.
    String expected = "1\n" + target + "\n" + component + "\n" + payloadSha256 + "\n";
    // The 4096-byte cap bounds the read. Any difference, including another fingerprint, makes the
    // receipt be rewritten.
    boolean already = Files.isRegularFile(destination, LinkOption.NOFOLLOW_LINKS)
        && Files.size(destination) <= 4096L
        && expected.equals(new String(Files.readAllBytes(destination), StandardCharsets.UTF_8));
    boolean installed;
    // The installed files remain authoritative: verify them first, then reconcile the receipt.
    if (installer.verify()) {
      installed = false;
    } else {
      if (!installer.install()) throw new IOException("运行组件解压未完成: " + component);
      if (!installer.verify()) throw new IOException("运行组件内容校验失败: " + component);
      installed = true;
    }
    if (already) return new Result(installed, false, payloadSha256);
    // The temporary file is created in the same directory so the move is a rename that can be
    // atomic. The sync puts its content on disk before the rename.
    Path temporary = Files.createTempFile(receipts, key + "-", ".pending");
    try {
      try (FileOutputStream writer = new FileOutputStream(temporary.toFile())) {
        writer.write(expected.getBytes(StandardCharsets.UTF_8));
        writer.getFD().sync();
      }
      Files.move(temporary, destination, StandardCopyOption.ATOMIC_MOVE,
          StandardCopyOption.REPLACE_EXISTING);
    } finally {
      // After a successful move the temporary path is gone, so this only removes a leftover file
      // on failure.
      Files.deleteIfExists(temporary);
    }
    return new Result(installed, true, payloadSha256);
  }

  /**
   * Allowed pairs: box64 or turnip archives with target "imagefs", or dxvk archives with
   * "container-N", where N is positive with no leading zero. For example,
   * "dxwrapper/dxvk-2.3.tzst" with "container-1" passes, but with "imagefs" it is rejected.
   */
  private static void validate(String target, String component, String payloadSha256) throws IOException {
    if (target == null || component == null || payloadSha256 == null
        || !payloadSha256.matches("[0-9a-f]{64}")) {
      throw new IOException("组件内容指纹无效");
    }
    boolean arm = component.matches("box64/box64-[0-9]+(?:\\.[0-9]+)*\\.tzst")
        || component.matches("graphics_driver/turnip-[0-9]+(?:\\.[0-9]+)*\\.tzst");
    boolean wrapper = component.matches("dxwrapper/dxvk-[0-9]+(?:\\.[0-9]+)*\\.tzst");
    if (!(arm && "imagefs".equals(target))
        && !(wrapper && target.matches("container-[1-9][0-9]*"))) {
      throw new IOException("组件类型或更新范围无效");
    }
  }

  /**
   * Reads the stream to end of stream in 64 KiB chunks without closing it, and returns lowercase
   * hex.
   */
  public static String sha256(InputStream stream) throws IOException {
    if (stream == null) throw new IOException("组件输入流缺失");
    MessageDigest digest;
    try {
      digest = MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException exception) {
      throw new IOException(exception);
    }
    byte[] buffer = new byte[65536];
    for (; ; ) {
      int read = stream.read(buffer);
      if (read == -1) break;
      // A zero-length read falls back to a single-byte read, so the loop always makes progress or
      // ends.
      if (read == 0) {
        int value = stream.read();
        if (value == -1) break;
        digest.update((byte) value);
      } else {
        digest.update(buffer, 0, read);
      }
    }
    StringBuilder output = new StringBuilder(64);
    // Each of the 32 digest bytes becomes two hex digits, high nibble first. The masks drop sign
    // extension, giving the 64 characters that validate expects.
    for (byte part : digest.digest()) {
      output.append(Character.forDigit((part >>> 4) & 0xF, 16))
          .append(Character.forDigit(part & 0xF, 16));
    }
    return output.toString();
  }
}
