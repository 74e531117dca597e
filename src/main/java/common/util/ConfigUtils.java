package common.util;

import java.io.File;

import org.apache.commons.configuration.CompositeConfiguration;
import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.XMLConfiguration;

public class ConfigUtils {
    /** The XML files as one configuration: a key takes its value from the first file that has it. */
    public static CompositeConfiguration loadXmlConfig(File[] files) throws ConfigurationException {
        CompositeConfiguration config = new CompositeConfiguration();
        for (File file : files) {
            config.addConfiguration(new XMLConfiguration(file));
        }
        return config;
    }
}
