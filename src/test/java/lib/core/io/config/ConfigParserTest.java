/*
 * Checks that ConfigParser rejects a document through the error code carried by
 * ConfigParseException: a wrong root tag, a missing or zero version, and version 2, which it
 * reports as newer.
 */
package lib.core.io.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

public class ConfigParserTest {

    /**
     * Returns the error code of the failed parse. When parsing succeeds, fail ends the test, so
     * the null return after it is only there to satisfy the compiler.
     */
    private static String error(String xml) throws Exception {
        try {
            new ConfigParser().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
        } catch (ConfigParseException e) {
            return e.getError();
        }
        fail("parsed: " + xml);
        return null;
    }

    @Test
    public void rejectsOtherFilesAndVersions() throws Exception {
        assertEquals("ERROR_WRONG_ROOT_TAG", error("<tv version=\"1\"/>"));
        assertEquals("ERROR_UNKNOWN_VERSION", error("<iptv-config/>"));
        assertEquals("ERROR_UNKNOWN_VERSION", error("<iptv-config version=\"0\"/>"));
        assertEquals("ERROR_NEWER_CONFIG_VERSION", error("<iptv-config version=\"2\"/>"));
    }
}
