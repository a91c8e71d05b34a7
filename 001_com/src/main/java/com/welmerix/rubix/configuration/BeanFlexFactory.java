package com.welmerix.rubix.configuration;

import flex.messaging.FactoryInstance;
import flex.messaging.FlexFactory;
import flex.messaging.config.ConfigMap;
import flex.messaging.services.ServiceException;

/**
 * BlazeDS factory (services-config.xml, factory "bean") for the remoting destinations whose object
 * the application's configuration makes: the destination's source names the class, and each call
 * goes to the one bean ConfigFactory.getInstance().getBean(source) serves.
 */
public class BeanFlexFactory implements FlexFactory {

	@Override
	public void initialize(String id, ConfigMap configMap) {
	}

	@Override
	public FactoryInstance createFactoryInstance(String id, ConfigMap properties) {
		FactoryInstance instance = new FactoryInstance(this, id, properties);
		instance.setSource(properties.getPropertyAsString(SOURCE, instance.getId()));
		return instance;
	}

	@Override
	public Object lookup(FactoryInstance instanceInfo) {
		try {
			return ConfigFactory.getInstance().getBean(Class.forName(instanceInfo.getSource(), true, RubixAppConfig.DEFAULT_CLASS_LOADER));
		} catch (ClassNotFoundException e) {
			ServiceException exception = new ServiceException();
			exception.setMessage("No class " + instanceInfo.getSource() + " for destination " + instanceInfo.getId());
			exception.setRootCause(e);
			throw exception;
		}
	}
}
