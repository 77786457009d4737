/*
 * Stand-in for the host platform: reads an entity's metadata from metadata/<name>.json in the
 * folder named by the system property kd.metadata.dir (when set) or on the class path, and keeps
 * it per folder.
 */
package kd.bos.entity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.exception.KDBizException;

public final class EntityMetadataCache {

    private static final Map<String, MainEntityType> CACHE = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String name) {
        String dir = System.getProperty("kd.metadata.dir", "");
        String key = dir + "|" + name;
        MainEntityType t = CACHE.get(key);
        if (t == null) {
            JSONObject def = JSON.parseObject(read(dir, name), Feature.OrderedField);
            t = new MainEntityType(name, def);
            CACHE.put(key, t);
        }
        return t;
    }

    private static String read(String dir, String name) {
        if (name == null || name.isEmpty()) {
            throw new KDBizException("unknown entity: " + name);
        }
        File f = new File(dir, name + ".json");
        try (InputStream in = !dir.isEmpty() && f.isFile() ? new FileInputStream(f)
                : EntityMetadataCache.class.getClassLoader().getResourceAsStream("metadata/" + name + ".json")) {
            if (in == null) {
                throw new KDBizException("unknown entity: " + name);
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new KDBizException("unknown entity: " + name + " (" + e.getMessage() + ")");
        }
    }
}
