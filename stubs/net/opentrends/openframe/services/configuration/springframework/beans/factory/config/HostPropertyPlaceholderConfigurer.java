// Stand-in for the maker's configuration service (outside code that can't be had): a Spring
// PropertyPlaceholderConfigurer whose properties can be read back; a system property of the same name wins.
package net.opentrends.openframe.services.configuration.springframework.beans.factory.config;

import java.util.Properties;

import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

public class HostPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {

	private Properties properties;

	public HostPropertyPlaceholderConfigurer() {
		setSystemPropertiesMode(SYSTEM_PROPERTIES_MODE_OVERRIDE);
	}

	@Override
	protected void processProperties(ConfigurableListableBeanFactory beanFactory, Properties props) {
		super.processProperties(beanFactory, props);
		this.properties = props;
	}

	public String getProperty(String key) {
		return System.getProperty(key, properties.getProperty(key));
	}
}
