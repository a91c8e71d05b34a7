/*
 * Reflection helpers for rules. They read dimension values through getters named "get" plus the
 * dimension name, build ordered keys and substitute placeholders for missing values. They also
 * flatten IRule lists into Rules transfer objects and pick rule classes from ConfigFactory's List
 * bean, matching the dimensions that TimeBasedRuleServiceUtility reports for each class.
 */
package com.welmerix.rubix.rules;

import com.welmerix.rubix.configuration.ConfigFactory;
import com.welmerix.rubix.core.IRelationalDimension;
import com.welmerix.rubix.util.Utility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class RulesUtility {
    
    /**
     * Placeholders put into keys when a dimension has no value: -1 for Integer dimensions and "-1"
     * for String ones.
     */
    private final static Integer UNKNOWN_INTEGER = -1;
    private final static String UNKNOWN_STRING = "-1";

    /**
     * For a dimension named "Region" this calls getRegion() with no arguments. A missing or
     * inaccessible getter, or an exception thrown by it, is rethrown wrapped in RuntimeException.
     */
    private static Object getDimensionValue(Class clazz, Object instance, IRelationalDimension rDimension) {
        try {
            Method method = clazz.getMethod("get" + rDimension.getName());
            return method.invoke(instance);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Creates a fresh instance through the public no-argument constructor and calls its key(Map),
     * so the key comes only from the map. Any reflective failure becomes a RuntimeException.
     */
    public static List<Object> getKey(Class clazz, Map<IRelationalDimension, Object> relationalDimensions) {
        
        try {
            Object instance = clazz.newInstance();
            Method method = clazz.getMethod("key", Map.class);
            return (List<Object>) method.invoke(instance, relationalDimensions);
        }
        catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    /**
     * Maps each dimension to its getter's value; an empty dimension list gives an empty map.
     */
    public static Map<IRelationalDimension, Object> computeValues(Class clazz, Object instance, List<IRelationalDimension> rDimensions) {
        
        Map<IRelationalDimension, Object> values = new HashMap<IRelationalDimension, Object>();
        
        for (IRelationalDimension rDim : rDimensions) {
            values.put(rDim, getDimensionValue(clazz, instance, rDim));
        }
        
        return values;
    }
    
    /**
     * Values follow the order of rDimensions, so two keys are equal only when built from the same
     * dimension order.
     */
    public static List<Object> getKey(Class clazz, Object instance, List<IRelationalDimension> rDimensions) {
        
        List<Object> values = new ArrayList<Object>();
        
        for (IRelationalDimension rDim : rDimensions) {
            values.add(getDimensionValue(clazz, instance, rDim));
        }
        
        return values;
    }
    
    public static List<Object> getKey(Class clazz, Object instance, List<IRelationalDimension> rDimensions, Map<IRelationalDimension, Object> rDimValues) {
        
        List<Object> values = new ArrayList<Object>();
        
        // For example, with dimensions [A of type Integer, B of type String] and rDimValues {A=5},
        // the key is [5, "-1"]. A dimension mapped to null counts as missing.
        for (IRelationalDimension rDim : rDimensions) {
            Object val = rDimValues.get(rDim);
            if (val == null) {
                val = getUnknownVal(rDim);
            }
            values.add(val);
        }
        
        return values;
    }
    
    /**
     * Only Integer and String dimensions have placeholders. A missing value of any other type
     * throws, which fails the whole key.
     */
    public static Object getUnknownVal(IRelationalDimension rDimension) {
        
        Class clazz = rDimension.getType();
        if (clazz.equals(Integer.class)) {
            return UNKNOWN_INTEGER;
        }
        else if (clazz.equals(String.class)) {
            return UNKNOWN_STRING;
        }
        else {
            throw new RuntimeException(String.format("Type %s not supported, please add it here.", clazz));
        }
    }
    
    public static Rules convertToRulesVO(List<IRule> rules) {
        
        Rules rulesVO = new Rules();
        
        // Null or empty input gives an empty Rules whose dimension and rule lists stay null.
        if (Utility.isNullOrEmpty(rules)) {
            return rulesVO;
        }
        
        // The first rule's dimensions set the column layout for every rule. If a later rule's
        // value map lacks one of these dimensions, Map.get leaves null in that slot.
        List<IRelationalDimension> inputRelationalDimensions = rules.get(0).inputDimensions();
        List<IRelationalDimension> outputRelationalDimensions = rules.get(0).outputDimensions();
        
        List<String> inputDimensions = new ArrayList<String>();
        
        for (IRelationalDimension rDim: inputRelationalDimensions) {
            inputDimensions.add(rDim.getName());
        }
        
        List<String> outputDimensions = new ArrayList<String>();
        
        for (IRelationalDimension rDim: outputRelationalDimensions) {
            outputDimensions.add(rDim.getName());
        }
        
        rulesVO.setInputDimensions(inputDimensions);
        rulesVO.setOutputDimensions(outputDimensions);
        
        List<Rule> rulesList = new ArrayList<Rule>();
        
        for (IRule rule : rules) {
            
            Rule ruleVO = new Rule();
            List<Object> inputValues = new ArrayList<Object>();
            List<Object> outputValues = new ArrayList<Object>();
            
            // Values are added in the same order as the names above, so index i of inputValues
            // belongs to inputDimensions at index i.
            for (IRelationalDimension rDim : inputRelationalDimensions) {
                inputValues.add(rule.inputValues().get(rDim));
            }
            
            for (IRelationalDimension rDim : outputRelationalDimensions) {
                outputValues.add(rule.outputValues().get(rDim));
            }
         
            ruleVO.setRuleId(rule.getId());
            ruleVO.setInputValues(inputValues);
            ruleVO.setOutputValues(outputValues);
            rulesList.add(ruleVO);
        }
        
        rulesVO.setRules(rulesList);
        
        return rulesVO;
    }
    
    /**
     * Matches on the set of all dimensions, so order and the split between input and output are
     * ignored. For example, a service with inputs [A] and outputs [B] matches [B, A]. Services are
     * tried in list order and the first match wins; no match throws IllegalStateException.
     */
    public static <R extends IRule> Class<R> findService(List<IRelationalDimension> rDimensions) {
        
        // The List bean from ConfigFactory is read, unchecked, as the list of rule classes to
        // search.
        List<Class<R>> ruleServices = ConfigFactory.getInstance().getBean(List.class);
        
        for (Class<R> service : ruleServices) {
            
            Set<IRelationalDimension> allDimensions = new HashSet<IRelationalDimension>();
            allDimensions.addAll(TimeBasedRuleServiceUtility.getInputDimensions(service));
            allDimensions.addAll(TimeBasedRuleServiceUtility.getOutputDimensions(service));
            
            if (allDimensions.equals(new HashSet<IRelationalDimension>(rDimensions))) {
                return service;
            }
        }
        
        throw new IllegalStateException(String.format("No service found for dimensions: %s", rDimensions));
    }
    
    public static <R extends IRule> Class<R> findService(List<IRelationalDimension> rInputDimensions, List<IRelationalDimension> rOutputDimensions) {
        
        List<Class<R>> ruleServices = ConfigFactory.getInstance().getBean(List.class);
        
        for (Class<R> service : ruleServices) {
            
            // Unlike the one-list form, this uses List.equals, so both lists must match element by
            // element and in order.
            if (TimeBasedRuleServiceUtility.getInputDimensions(service).equals(rInputDimensions) && TimeBasedRuleServiceUtility.getOutputDimensions(service).equals(rOutputDimensions)) {
                return service;
            }
        }
        
        throw new IllegalStateException(String.format("No service found for input dimensions: %s and output dimensions: %s", rInputDimensions, rOutputDimensions));
    }
    
    public static <R extends IRule> Collection<Class<R>> findServices(IRelationalDimension rDim) {
        
        List<Class<R>> matchingServices = new ArrayList<Class<R>>();
        List<Class<R>> ruleServices = ConfigFactory.getInstance().getBean(List.class);
        
        for (Class<R> ruleService : ruleServices) {
            
            // A dimension found in either list qualifies. Matches keep the bean's order, and no
            // match gives an empty list rather than an exception.
            if (TimeBasedRuleServiceUtility.getInputDimensions(ruleService).contains(rDim) || TimeBasedRuleServiceUtility.getOutputDimensions(ruleService).contains(rDim)) {
                matchingServices.add(ruleService);
            }
        }
        return matchingServices;
    }

}
