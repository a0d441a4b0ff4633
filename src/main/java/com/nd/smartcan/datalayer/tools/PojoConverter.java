/*
 * Converts between maps and POJOs through one shared Jackson ObjectMapper that a static block
 * configures once.
 */
package com.nd.smartcan.datalayer.tools;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Map;

/**
 * POJO对象转换工具类，使用Jackson实现。
 * 
 */
public class PojoConverter {

	private static ObjectMapper mapper;
    static {
        mapper = new ObjectMapper();
        // Map keys with no matching property are ignored instead of failing map2pojo, and null
        // properties are left out of the map that pojo2map returns.
        mapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
        mapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    }
	
    /**
     * map转化为对象
     * @param map
     * @param pojo
     * @param <T>
     * @return
     */
    public static <T> T map2pojo(Map<?,?> map, Class<T> pojo) {
        return mapper.convertValue(map, pojo);
    }
    
    /**
     * 对象转map
     * @param pojo
     * @return
     */
    public static Map<?,?> pojo2map(Object pojo) {
        return mapper.convertValue(pojo, Map.class);
    }
}
