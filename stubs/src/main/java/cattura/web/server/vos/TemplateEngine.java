package cattura.web.server.vos;

import groovy.text.SimpleTemplateEngine;
import groovy.text.Template;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.SneakyThrows;

/**
 * Stand-in for the host program's page templates.
 */
public interface TemplateEngine {
	String render(String template, Map<String, Object> values);

	/**
	 * Renders Groovy's simple templates ({@code ${...}} and {@code <% ... %>}), each compiled once.
	 */
	class GroovyTemplateEngine implements TemplateEngine {
		private final SimpleTemplateEngine _engine = new SimpleTemplateEngine();
		private final Map<String, Template> _templates = new ConcurrentHashMap<>();

		@Override
		@SneakyThrows
		public String render(String template, Map<String, Object> values) {
			Template compiled = _templates.get(template);
			if (compiled == null) {
				compiled = _engine.createTemplate(template);
				_templates.put(template, compiled);
			}
			return compiled.make(new HashMap<>(values)).toString();
		}
	}
}
