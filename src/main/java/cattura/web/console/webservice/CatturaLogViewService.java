/*
 * Serves the console's log browser under a path prefix. The bare prefix returns an HTML page with
 * one collapsible block per log date. That page's script fetches <prefix>/<date>/list and links
 * each numbered file to <prefix>/<date>/<number>, which returns that file's text; <prefix>/<date>
 * alone returns all of that date's files joined. Only files whose leading name part parses as a
 * date are used, ordered newest first, so list numbers and page numbers line up.
 */
package cattura.web.console.webservice;

import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.utils.exception.ExceptionUtils;
import cattura.utils.parsing.JSON;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.vos.RequestResponseHelper;

import com.google.common.base.Optional;
import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.time.Duration;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutionException;

import jodd.io.FileUtil;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class CatturaLogViewService implements HttpHandler {
	private final String _pathPrefix;
	private final Facade _facade;
	private final ConsolePlugin _plugin;
	/**
	 * Maps a "date_time" key to one Date. The part before "_" is parsed with the logging date
	 * format and the part after with the time format, and the time's hour, minute, second and
	 * millisecond are copied onto the date. A parse error surfaces from get() as an
	 * ExecutionException caused by the ParseException. Entries expire an hour after loading or
	 * under memory pressure and are then parsed again.
	 */
	private final LoadingCache<String, Date> _logDates = CacheBuilder
			.newBuilder()
			.expireAfterWrite(Duration.ofHours(1))
			.softValues()
			.build(new CacheLoader<String, Date>() {
				@SuppressWarnings("RedundantThrows")
				@Override
				public Date load(String dateString) throws Exception {
					LoggingProxy loggingProxy = (LoggingProxy)_facade.retrieveProxy(LoggingProxy.NAME);
					DateFormat timeFormat = loggingProxy.getTimeFormat();
					DateFormat dateFormat = loggingProxy.getDateFormat();

					String[] timeAndDateParts = dateString.split("_");
					Date date = dateFormat.parse(timeAndDateParts[0]);
					Date time = timeFormat.parse(timeAndDateParts[1]);

					Calendar dateCalendar = Calendar.getInstance();
					Calendar timeCalendar = Calendar.getInstance();
					dateCalendar.setTime(date);
					timeCalendar.setTime(time);
					dateCalendar.set(Calendar.HOUR_OF_DAY, timeCalendar.get(Calendar.HOUR_OF_DAY));
					dateCalendar.set(Calendar.MINUTE, timeCalendar.get(Calendar.MINUTE));
					dateCalendar.set(Calendar.SECOND, timeCalendar.get(Calendar.SECOND));
					dateCalendar.set(Calendar.MILLISECOND, timeCalendar.get(Calendar.MILLISECOND));

					return dateCalendar.getTime();
				}
			});
	/**
	 * Returns the first three space-separated fields of the file's first line, e.g. "A B C
	 * message" gives "A B C". An empty file makes readLine return null, and the resulting
	 * NullPointerException becomes "<unknown>".
	 */
	private final LoadingCache<File, String> _logTimestamps = CacheBuilder
			.newBuilder()
			.expireAfterWrite(Duration.ofHours(1))
			.softValues()
			.build(new CacheLoader<File, String>() {
				@SuppressWarnings("RedundantThrows")
				@Override
				public String load(File log) throws Exception {
					try {
						BufferedReader in = new BufferedReader(new FileReader(log));
						String line = in.readLine();
						in.close();
						String[] parts = line.split(" ", 4);
						return parts[0] + " " + parts[1] + " " + parts[2];
					}
					catch (NullPointerException e) {
						return "<unknown>";
					}
				}
			});

	public CatturaLogViewService(Facade facade, ConsolePlugin plugin, String pathPrefix) {
		_facade = facade;
		_plugin = plugin;
		_pathPrefix = pathPrefix;
	}

	@Override
	public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
		// Both the exact prefix and anything under prefix + "/" are handled; a URI such as prefix
		// + "x" goes to the next handler.
		if (!req.uri().startsWith(_pathPrefix + "/") && !req.uri().equals(_pathPrefix)) {
			control.nextHandler();
			return;
		}

		if (!_plugin.ensureValidUser(req, res)) {
			return;
		}

		RequestResponseHelper helper = new RequestResponseHelper(req, res);
		// With prefix "/logs", "/logs/D/2" gives ["", "D", "2"], so logName is D and page is 2.
		// "/logs" gives [""] and "/logs/" gives an empty array; both fall through to the HTML
		// page.
		String[] path = helper.uri().substring(_pathPrefix.length()).split("/");
		if (path.length > 1) {
			String logName = path[1];
			int page = -1;

			if (path.length > 2) {
				if (path[2].equals("list")) {
					listLogFiles(res, logName);
					return;
				}

				// A third segment that is neither "list" nor an integer makes parseInt throw out
				// of the handler.
				page = Integer.parseInt(path[2]);
			}

			outputLogText(page, logName, res);
			return;
		}

		outputLogsPage(req, res);
	}

	private List<File> getLogFiles() {
		EnvironmentProxy environment = (EnvironmentProxy)_facade.retrieveProxy(EnvironmentProxy.NAME);

		List<File> logs = Lists.newArrayList();
		// Dropping files without a parsable date here lets the comparator below call get() on
		// their dates without finding them absent.
		for (File file : environment.getLogPath().listFiles()) {
			if (parseDateFromLog(file).isPresent()) {
				logs.add(file);
			}
		}
		// Files with different date strings are ordered by parsed date, newest first. Within one
		// date, higher log numbers come first and a name without a numeric suffix (-1) comes last,
		// e.g. D.log.2, D.log.1, D.log.
		Collections.sort(logs, (first, second) -> {
			if (getDateStringFromLog(first).equals(getDateStringFromLog(second))) {
				return Integer.valueOf(getLogNumberFromLog(second)).compareTo(getLogNumberFromLog(first));
			}

			return parseDateFromLog(second).get().compareTo(parseDateFromLog(first).get());
		});

		return logs;
	}

	private void listLogFiles(HttpResponse res, String logName) throws ExecutionException {
		// Each matching non-.lck file gets number i in getLogFiles order. outputLogText uses the
		// same filter and order, so number i here must stay page i there.
		List objects = Lists.newArrayList();
		int i = 0;
		for (File log : getLogFiles()) {
			if (log.getName().startsWith(logName + ".log") && !log.getName().endsWith(".lck")) {
				objects.add(
						ImmutableMap.builder()
								.put("number", i)
								.put("time", _logTimestamps.get(log))
								.build()
				);
				++i;
			}
		}

		res
			.header("Content-Type", "application/json")
			.content(JSON.JSON.stringify(objects).getOrRethrow())
			.end();
	}

	private void outputLogText(int page, String logName, HttpResponse res) {
		StringBuilder out = new StringBuilder();
		int i = 0;
		for (File log : getLogFiles()) {
			if (log.getName().startsWith(logName + ".log") && !log.getName().endsWith(".lck")) {
				// With page -1, every matching file is appended. Otherwise only the file at that
				// index is appended, so an out-of-range page gives an empty body, and an
				// unreadable file contributes "".
				if (page == -1 || page == i) {
					out.append(ExceptionUtils.asEither(() -> FileUtil.readString(log)).or(""));
				}
				++i;
			}
		}

		res
			.header("Content-Type", "text/plain")
			.content(out.toString())
			.end();
	}

	private List<String> getUniqueLogNames() {
		List<String> uniqueLogNames = Lists.newArrayList();
		for (File log : getLogFiles()) {
			if (log.getName().endsWith(".lck")) {
				continue;
			}

			// Keeps the name before ".log", the same date string that keys _logDates. Duplicates
			// are skipped and first-seen order is kept, so the newest date is listed first.
			String logName = log.getName().split(".log")[0];
			if (!uniqueLogNames.contains(logName)) {
				uniqueLogNames.add(logName);
			}
		}
		return uniqueLogNames;
	}

	private void outputLogsPage(HttpRequest req, HttpResponse res) throws ExecutionException {
		RequestResponseHelper helper = new RequestResponseHelper(req, res);
		List<String> uniqueLogNames = getUniqueLogNames();
		StringBuilder out = new StringBuilder();
		// The relative root plus the request path without its leading slash; the page script
		// builds its list and text URLs from it.
		String logsUri = helper.getRelativeRoot() + helper.uri().substring(1);

		// On the first opening of a block, the script fetches the list JSON, appends one link per
		// file labelled with its timestamp, and marks the block loaded so the list is fetched only
		// once.
		out.append("<html>\r\n" +
				"<head>\r\n" +
				"<link rel=\"stylesheet\" type=\"text/css\" href=\"" + helper.getRelativeRoot() + "jquery-ui/css/bootstrap.css\" />\r\n" +
				"<style type=\"text/css\">\r\n" +
				"pre {font-size: 10px;}\r\n" +
				".logblock {margin-bottom: 10px;}\r\n" +
				".logblock .modal-header {padding: 4px; margin: 2px; cursor: pointer;}\r\n" +
				".logblock .modal-header span {float: left; left: -2px; top: -1px; position: relative; padding: 3px;}\r\n" +
				".logblock.off ul {display: none;}\r\n" +
				".logblock ul {list-style-type: none; margin-left: 0px; padding-left: 15px; margin-top: 10px;}\r\n" +
				"</style>\r\n" +
				"<script type=\"text/javascript\" src=\"" + helper.getRelativeRoot() + "jquery-ui/js/jquery.js\"></script>\r\n" +
				"<script type=\"text/javascript\" src=\"" + helper.getRelativeRoot() + "jquery-ui/js/bootstrap.js\"></script>\r\n" +
				"<script>" +
				"$(function() {" +
				"    $('.logblock .modal-header').click(function() {" +
				"        var $logblock = $(this).parent();" +
				"        $logblock.toggleClass('off');" +
				"        var off = $logblock.is('.off');" +
				"        $(this).find('span').removeClass(off ? 'icon-plus' : 'icon-minus');" +
				"        $(this).find('span').addClass(off ? 'icon-minus' : 'icon-plus');" +
				"        if (!off && !$logblock.is('.loaded')) {" +
				"            $.get('" + (logsUri) + "/' + $logblock.data('log') + '/list', function(data) {" +
				"                  console.log(data);" +
				"                  var $ul = $logblock.find('ul');" +
				"                 $.each(data, function() {" +
				"                      $ul.append(" +
				"                         $('<li />').append(" +
				"                             $('<a>').attr('href', '" + logsUri + "/' + $logblock.data('log') + '/' + this.number).text(this.time)" +
				"                         )" +
				"                     );" +
				"                 });" +
				"                 $logblock.addClass('loaded');" +
				"            })" +
				"        }" +
				"    });" +
				"});" +
				"</script>\r\n" +
				"</head>");
		out.append("<body><div id=\"logs\">");
		for (String log : uniqueLogNames) {
			out.append("<div class=\"logblock off accordion-group\" data-log=\"").append(log).append("\">");
			// get() throws ExecutionException here if the date string stops parsing.
			out.append("<div class=\"modal-header\"><span class=\"icon-minus\"></span>").append(_logDates.get(log)).append("</div>");
			out.append("<div><ul>");
			out.append("</ul></div>");
			out.append("</div>");
		}
		out.append("</div></body>");

		res
			.header("Content-Type", "text/html")
			.content(out.toString())
			.end();
	}

	private String getDateStringFromLog(File log) {
		String[] nameParts = log.getName().split("\\.");
		return nameParts[0];
	}

	private int getLogNumberFromLog(File log) {
		try {
			// Splits around ".log.", so "D.log.3" gives 3. "D.log" has no second part and
			// "D.log.0.lck" has no integer, so both give -1.
			String[] nameParts = log.getName().split("\\.log\\.");
			return Integer.parseInt(nameParts[1]);
		}
		catch (NumberFormatException | ArrayIndexOutOfBoundsException e) {
			return -1;
		}
	}

	private Optional<Date> parseDateFromLog(File log) {
		try {
			String dateString = getDateStringFromLog(log);
			return Optional.of(_logDates.get(dateString));
		}
		catch (ExecutionException ex) {
			// Only a ParseException cause means the file is not a dated log and gives absent;
			// other checked failures are rethrown unchecked.
			if (ex.getCause() instanceof ParseException) {
				return Optional.absent();
			}

			throw new RuntimeException(ex);
		}
	}
}
