/*
 * Resolves the one game directory below root's game/.rlvm and fails with a user-facing IOException
 * if that path or any entry in it is a link, the listing is unreadable or holds more than 256
 * entries, or zero or several subdirectories exist.
 */
package org.ralbebex.reallive;

import java.io.File;
import java.io.IOException;

// Locates the single per-game save directory under game/.rlvm, rejecting links
// and ambiguous layouts.
final class SaveLocation {
    private SaveLocation() {}

    static File requireDirectory(File root) throws IOException {
        File expected = new File(root.getCanonicalFile(), "game/.rlvm");
        // A path that differs from its canonical form points through a symbolic link or other
        // redirection, so it is refused before anything is listed.
        if (!expected.equals(expected.getCanonicalFile()) || !expected.isDirectory())
            throw new IOException("尚未找到 RealLive 存档目录，请先启动游戏并保存一次。");
        File[] children = expected.listFiles();
        if (children == null || children.length > 256) throw new IOException("RealLive 存档目录表无效或过大。");
        File game = null;
        for (File child : children) {
            if (!child.equals(child.getCanonicalFile())) throw new IOException("RealLive 存档目录包含链接。");
            // Plain files in the listing are ignored; only subdirectories count toward the
            // single-game rule.
            if (child.isDirectory()) {
                if (game != null) throw new IOException("存在多个 RealLive 游戏存档目录，无法自动确定当前目录，现场已保留。");
                game = child;
            }
        }
        if (game == null) throw new IOException("尚未生成 RealLive 游戏存档目录，请先启动游戏并保存一次。");
        return game;
    }
}
