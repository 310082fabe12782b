/*
 * The tests cover string2Tags parsing and its round trip through tags2String. They also cover how
 * node name, location and tags fall back when only the node id is set.
 */
package org.gardavan.morten.node;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

class NodePropsHelperTest {

    @Test
    void tagsSurviveTheirStringForm() {
        // Segments are split on ';' and empty ones are skipped. Only the first ':' separates the
        // name, so "k:x:y" gives the value "x:y". The quoted "a,b" becomes the two values a and b.
        Map<String, String[]> tags = NodePropsHelper.string2Tags("env:\"a,b\";;k:x:y");
        assertEquals(2, tags.size());
        assertArrayEquals(new String[]{"a", "b"}, tags.get("env"));
        assertArrayEquals(new String[]{"x:y"}, tags.get("k"));

        // Writing the map out and parsing it again must give the same values, including the
        // comma-split list and the value that contains a colon.
        Map<String, String[]> back = NodePropsHelper.string2Tags(NodePropsHelper.tags2String(tags));
        assertArrayEquals(new String[]{"a", "b"}, back.get("env"));
        assertArrayEquals(new String[]{"x:y"}, back.get("k"));
    }

    @Test
    void bareNamesAreTagsWithNoValueAndBlankSegmentsAreSkipped() {
        // A bare name becomes a tag with a single empty-string value, and a segment of only a
        // space is dropped, so 2 tags remain.
        Map<String, String[]> tags = NodePropsHelper.string2Tags("solo; ;k:v");
        assertEquals(2, tags.size());
        assertArrayEquals(new String[]{""}, tags.get("solo"));
        assertArrayEquals(new String[]{"v"}, tags.get("k"));
    }

    @Test
    void nameAndLocationFallBack() {
        // With only the id set, the name falls back to the id, the location to "local", and the
        // tags to an empty map.
        Properties props = new Properties();
        props.setProperty(NodePropsHelper.PROP_NODE_ID, "n1");
        assertEquals("n1", NodePropsHelper.getNodeName(props));
        assertEquals("local", NodePropsHelper.getNodeLocation(props));
        assertEquals(0, NodePropsHelper.getNodeTags(props).size());
    }
}
