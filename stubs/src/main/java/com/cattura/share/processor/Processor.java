package com.cattura.share.processor;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import lombok.SneakyThrows;

/**
 * Stand-in for the host program's event bus: every method of a registered object that is annotated with
 * {@link Subscribe} is called with each published event that is an instance of its type.
 */
public class Processor {
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface Subscribe {
		Class<?> type();
	}

	private final List<Map.Entry<Object, Method>> _subscribers = new CopyOnWriteArrayList<>();

	public void register(Object subscriber) {
		for (Method method : subscriber.getClass().getMethods()) {
			if (method.isAnnotationPresent(Subscribe.class))
				_subscribers.add(Map.entry(subscriber, method));
		}
	}

	@SneakyThrows
	public void publish(Object event) {
		for (Map.Entry<Object, Method> subscriber : _subscribers) {
			if (!subscriber.getValue().getAnnotation(Subscribe.class).type().isInstance(event))
				continue;
			try {
				subscriber.getValue().invoke(subscriber.getKey(), event);
			} catch (InvocationTargetException exception) {
				throw exception.getCause();
			}
		}
	}
}
