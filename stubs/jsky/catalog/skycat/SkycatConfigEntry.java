// Stands in for JSky's jsky.catalog.skycat.SkycatConfigEntry, which no registry serves: only the
// members this project calls.
package jsky.catalog.skycat;

import java.util.Properties;

/**
 * One catalogue entry of a Skycat catalogue configuration: its keywords (serv_type, long_name,
 * short_name, url, and optionally id_col, ra_col, dec_col, help). The properties are kept, not
 * copied, so later changes to them show in the entry.
 */
public class SkycatConfigEntry {
    private Properties _properties;

    public SkycatConfigEntry(Properties properties) {
        _properties = properties;
    }

    public Properties getProperties() {
        return _properties;
    }

    public String getProperty(String keyword) {
        return _properties.getProperty(keyword);
    }
}
