/*
 * Builds a Config from the bundled XML resource /testdata/fileconfig.xml, using a Resolver whose
 * class name comes from the RESOLVER property. The single instance is created when the class loads
 * and replaced whenever that property notifies its observers. loadConfig creates one 60min hourly
 * bin and registers every granularity element, with its dimensions and measures, under that bin
 * with no filter.
 */
package com.welmerix.rubix.configuration;

import com.google.common.base.Preconditions;
import com.welmerix.rubix.cache.TimeGranularity;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.Resolver;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Observable;
import java.util.Observer;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class FileConfiguration extends AbstractConfiguration {

    private static Logger logger = LoggerFactory.getLogger(FileConfiguration.class);
    
	private static FileConfiguration instance;
	
	static {
        try {
            instance = new FileConfiguration((Resolver)Class.forName(RubixProperties.RESOLVER.getValue()).newInstance());
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
        } catch (InstantiationException e) {
            throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
        }
		RubixProperties.RESOLVER.addObserver(new Observer()
		{

            // Runs on each change of the RESOLVER property; if the new class cannot be created,
            // the previous instance stays in place and the exception propagates to the code that
            // notified the observers.
            @Override
            public void update(Observable o, Object arg) {
                try {
                    instance = new FileConfiguration((Resolver)Class.forName(RubixProperties.RESOLVER.getValue()).newInstance());
                } catch (InstantiationException e) {
                    throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
                } catch (IllegalAccessException e) {
                    throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
                } catch (ClassNotFoundException e) {
                    throw new IllegalArgumentException("Incorrect Resolver " + RubixProperties.RESOLVER.getValue(), e);
                }
            }
		    
		});
	}

	private FileConfiguration(Resolver resolver) {
	  super(resolver);
	}

	public static FileConfiguration getInstance() {
		Preconditions.checkNotNull(instance, "FileConfig wiring Error");
		return instance;
	}

	@Override
	public void loadConfig() {
		InputStream is =null;
		try {
			SAXBuilder builder = new SAXBuilder( );
			
		    is = new BufferedInputStream(this.getClass().getResourceAsStream("/testdata/fileconfig.xml"));
		    Document doc= builder.build(is);
		    
			Element config = doc.getRootElement();
			Collection<Element> grans = config.getChildren("granularity",config.getNamespace());
			Bin.clean();
			// The hourly bin is named 60min and TimeGranularity.HOUR is given the same name; every
			// Bin.add below refers to the bin by that name.
			Bin.addBin(new Bin("60min",TimeGranularity.HOUR));
			TimeGranularity.HOUR.setName("60min");
			for(Element gran : grans){
				String granName = gran.getAttributeValue("name");
				// Each granularity takes its name from the element's name attribute and its
				// dimensions in the order their dimension elements appear.
				Granularity granularity = new Granularity(granName);
				Collection<Element> dims = gran.getChildren("dimension", gran.getNamespace());
				for(Element dim : dims){
					IDimension mappedDim = getDimension(dim.getAttributeValue("name"));
						granularity.add(mappedDim);
					
				}
				Granularity.add(granularity);
				Collection<Element> measures = gran.getChildren("measure", gran.getNamespace());
				Collection<IMeasure> measure4Bin = new ArrayList<IMeasure>();
				for(Element measure : measures){
					// A single measure element may resolve to several measures, and each one is
					// added to the bin separately with Filter.NONE.
					Collection<IMeasure> metrics = getMeasure(measure.getAttributeValue("name"));
					for (IMeasure metric : metrics) {
						Bin.add(granName,granularity, metric, Filter.NONE, "60min");
					}
				}
				
			}
		} catch (IOException e) {
		    // Both failures are rethrown unchecked, so callers of loadConfig see an
		    // IllegalStateException that carries the cause.
		    throw new IllegalStateException("Config file not found", e);
	    } catch (JDOMException e) {
	        throw new IllegalStateException("Error in config file XML", e);
	    } finally {
	        // Closing in finally also runs after a parse failure; an exception thrown while
	        // closing replaces any exception already on its way out.
	        if (is != null) {
	            try {
	                is.close();
	            } catch (IOException e) {
	                throw new IllegalStateException("Config file closing", e);
	            }
	        }
	    }
	}

	
	/**
	 * Returns a one-element array holding an empty string, not an empty array.
	 */
	public String[] getSEClasses() {
		return new String[] {""};
	}

	@Override
	public String getTimeZone() {
		throw new UnsupportedOperationException("File config doesn't support time  zone");
	}

}
