package com.welmerix.rubix.configuration;

import com.welmerix.rubix.cache.CacheType;
import com.welmerix.rubix.cache.Interval;
import com.welmerix.rubix.cache.Intervals;
import com.welmerix.rubix.core.ICube;
import com.welmerix.rubix.core.IDimension;
import com.welmerix.rubix.core.IMeasure;
import com.welmerix.rubix.core.ITransformationContext;
import com.welmerix.rubix.core.Resolver;
import com.welmerix.rubix.rules.IRule;
import com.welmerix.rubix.transform.BizReflexTransformationContext;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;

import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * The application's Resolver (RubixProperties.RESOLVER): its dimensions and measures by name,
 * and the beans of RubixAppConfig. The Spring context is made on the first getBean, once the
 * configuration that holds this resolver is in place, since beans ask ConfigFactory for others.
 */
public class RubixAppResolver implements Resolver {

	private volatile AnnotationConfigApplicationContext context;

	@Override
	public IDimension getDimension(String dimensionName) {
		return RubixDimension.getDimension(dimensionName);
	}

	/**
	 * A metric names one basic measure; an unknown name gives an empty collection.
	 */
	@Override
	public Collection<IMeasure> getMeasure(String measureString) {
		IMeasure measure = RubixMeasure.getMeasure(measureString);
		if (measure == null) {
			return Collections.emptyList();
		}
		return Collections.singletonList(measure);
	}

	/** Each cube of the application stands alone. */
	@Override
	public Collection<ICube> getAllEntities(ICube entity, CacheType cacheType) {
		return Collections.singletonList(entity);
	}

	@Override
	public ITransformationContext getNewTContextInstance() {
		return new BizReflexTransformationContext();
	}

	/** The application has no rule services, so the ranges stay as asked. */
	@Override
	public Intervals getModifiedRanges(Intervals requestedIntervals, Collection<Class<? extends IRule>> ruleList) {
		return requestedIntervals;
	}

	@Override
	public Collection<Map<IDimension, Integer>> getModifiedRequestFilters(
			Collection<Map<IDimension, Integer>> requestedFilters, Integer ruleId, Interval interval) {
		return requestedFilters;
	}

	@Override
	public <T> T getBean(Class<T> klass) {
		return getContext().getBean(klass);
	}

	private AnnotationConfigApplicationContext getContext() {
		AnnotationConfigApplicationContext ctx = context;
		if (ctx == null) {
			synchronized (this) {
				ctx = context;
				if (ctx == null) {
					ctx = new AnnotationConfigApplicationContext();
					ctx.setClassLoader(RubixAppConfig.DEFAULT_CLASS_LOADER);
					ctx.register(RubixAppConfig.class);
					// Every bean is lazy: refresh makes none, they are made as they are asked for.
					ctx.refresh();
					context = ctx;
				}
			}
		}
		return ctx;
	}
}
