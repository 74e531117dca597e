package cn.synoza.oos.migrate.mini;

import java.io.IOException;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;
import org.codehaus.jackson.map.ObjectMapper;

/**
 * The JSON value of one object in an Atmos metadata-cache dump: its content type, size and
 * checksum ("MD5/&lt;hex&gt;").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class MetaValue {
	public String contentType;
	public long size;
	public String checksum;

	public static MetaValue readFromJson(String json) throws IOException {
		return new ObjectMapper().readValue(json, MetaValue.class);
	}
}
