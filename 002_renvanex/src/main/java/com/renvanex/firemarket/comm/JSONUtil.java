package com.renvanex.firemarket.comm;

import com.renvanex.firemarket.model.FhGiftVO;
import com.renvanex.firemarket.util.LogManager;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 把服务器返回的json填充到model对象：每个key交给同名的setter(app_name → setApp_name)，
 * 值转换为setter的参数类型；String参数收到的嵌套数组或对象保存为其json文本("/"不转义)，
 * 其他类型的参数收到的对象按同样规则填充成该类型。缺少的key、值为null的key以及
 * 无法转换的值都不调用setter，字段保持默认值。
 */
public class JSONUtil {

	/** 每个类的setter，按方法名 */
	private static final Map<Class<?>, Map<String, Method>> SETTERS = new HashMap<Class<?>, Map<String, Method>>();

	/**
	 * 返回顶层的code，无法解析时返回-1
	 */
	public static int getJSONCode(String json) {
		try {
			return new JSONObject(json).getInt("code");
		} catch (Exception e) {
			return -1;
		}
	}

	/**
	 * json无法解析或对象无法创建时返回null
	 */
	public static <T> T parseJSONObject(String json, Class<T> clazz) {
		try {
			return parseJSONObject(new JSONObject(json), clazz);
		} catch (Exception e) {
			LogManager.e("parseJSONObject " + clazz.getSimpleName() + ":" + e);
			return null;
		}
	}

	public static <T> T parseJSONObject(JSONObject json, Class<T> clazz) {
		try {
			return fill(json, newInstance(clazz, null));
		} catch (Exception e) {
			LogManager.e("parseJSONObject " + clazz.getSimpleName() + ":" + e);
			return null;
		}
	}

	/**
	 * json无法解析时返回空列表
	 */
	public static <T> List<T> parseJSONArray(String json, Class<T> clazz) {
		try {
			return parseJSONArray(new JSONArray(json), clazz);
		} catch (Exception e) {
			LogManager.e("parseJSONArray " + clazz.getSimpleName() + ":" + e);
			return new ArrayList<T>();
		}
	}

	/**
	 * 只取数组中的对象，其他元素跳过
	 */
	public static <T> List<T> parseJSONArray(JSONArray array, Class<T> clazz) {
		List<T> list = new ArrayList<T>();
		for (int i = 0; array != null && i < array.length(); i++) {
			JSONObject object = array.optJSONObject(i);
			T t = object == null ? null : parseJSONObject(object, clazz);
			if (t != null) {
				list.add(t);
			}
		}
		return list;
	}

	/**
	 * 礼包列表(json数组文本)
	 */
	public static List<FhGiftVO> getFhGiftInfoVO(String json) {
		return parseJSONArray(json, FhGiftVO.class);
	}

	private static <T> T fill(JSONObject json, T bean) {
		Map<String, Method> setters = getSetters(bean.getClass());
		Iterator<String> keys = json.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			Method setter = key.length() == 0 ? null
					: setters.get("set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
			if (setter == null || json.isNull(key)) {
				continue;
			}
			try {
				setter.invoke(bean, convert(json.get(key), setter.getParameterTypes()[0], bean));
			} catch (Exception e) {
				LogManager.e("JSONUtil " + bean.getClass().getSimpleName() + "." + key + ":" + e);
			}
		}
		return bean;
	}

	private static synchronized Map<String, Method> getSetters(Class<?> clazz) {
		Map<String, Method> setters = SETTERS.get(clazz);
		if (setters == null) {
			setters = new HashMap<String, Method>();
			for (Method method : clazz.getMethods()) {
				if (method.getName().startsWith("set") && method.getParameterTypes().length == 1) {
					setters.put(method.getName(), method);
				}
			}
			SETTERS.put(clazz, setters);
		}
		return setters;
	}

	private static Object convert(Object value, Class<?> type, Object outer) throws Exception {
		if (type == String.class) {
			// org.json的文本把"/"写成"\/"，嵌套数组或对象的文本还原为"/"(如截图url)
			return value instanceof String ? value : value.toString().replace("\\/", "/");
		}
		if (type == boolean.class || type == Boolean.class) {
			if (value instanceof Boolean) {
				return value;
			}
			String s = value.toString().trim();
			return "true".equalsIgnoreCase(s) || !"false".equalsIgnoreCase(s) && new BigDecimal(s).signum() != 0;
		}
		if (type.isPrimitive() || Number.class.isAssignableFrom(type)) {
			Number number = value instanceof Number ? (Number) value
					: value instanceof Boolean ? ((Boolean) value ? 1 : 0)
					: new BigDecimal(value.toString().trim());
			if (type == int.class || type == Integer.class) {
				return number.intValue();
			} else if (type == long.class || type == Long.class) {
				return number.longValue();
			} else if (type == float.class || type == Float.class) {
				return number.floatValue();
			} else if (type == double.class || type == Double.class) {
				return number.doubleValue();
			}
		}
		if (value instanceof JSONObject) {
			return fill((JSONObject) value, newInstance(type, outer));
		}
		return value;
	}

	/**
	 * 非静态内部类(如FhGiftVO.app)以外部对象创建
	 */
	private static <T> T newInstance(Class<T> clazz, Object outer) throws Exception {
		if (clazz.isMemberClass() && !Modifier.isStatic(clazz.getModifiers())) {
			Constructor<T> constructor = clazz.getDeclaredConstructor(clazz.getEnclosingClass());
			constructor.setAccessible(true);
			return constructor.newInstance(outer);
		}
		Constructor<T> constructor = clazz.getDeclaredConstructor();
		constructor.setAccessible(true);
		return constructor.newInstance();
	}
}
