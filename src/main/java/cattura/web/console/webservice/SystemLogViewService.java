/*
 * Serves log files from one directory under a URL prefix. After the prefix and user checks, it
 * collects the directory's files whose names match the wildcard and sorts them newest first. A URI
 * naming one of these files returns its content: gzip logs are decompressed in memory from bytes
 * supplied by the log reader script, and other logs are served by the request helper with the
 * reader as a fallback. Without a name it returns an HTML index linking each log.
 */
package cattura.web.console.webservice;

import cattura.web.console.ConsolePlugin;
import cattura.web.console.webservice.helpers.LogReader;
import cattura.web.server.vos.RequestResponseHelper;

import com.google.common.base.Charsets;
import com.google.common.collect.Lists;
import com.google.common.io.CharStreams;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.GZIPInputStream;

import jodd.util.Wildcard;

import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;

public class SystemLogViewService implements HttpHandler {
    private final String _pathPrefix;
    private final File _logDir;
    private final String _wildcard;
    private final ConsolePlugin _plugin;
    /**
     * Built from the plugin's "read_log" script resource and used to obtain a log's raw bytes.
     */
    private final LogReader _reader;

    public SystemLogViewService(ConsolePlugin plugin, String pathPrefix, File logDir, String wildcard) {
        _plugin = plugin;
        _pathPrefix = pathPrefix;
        _logDir = logDir;
        _wildcard = wildcard;
        _reader = new LogReader(plugin.getInfo().getResource("scripts", "read_log"));
    }

    @Override
    public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl control) throws Exception {
        // Same rule as PathPrefixService: the exact prefix or anything beneath "prefix/".
        if(!req.uri().startsWith(_pathPrefix + "/") && !req.uri().equals(_pathPrefix)) {
            control.nextHandler();
            return;
        }

        if(!_plugin.ensureValidUser(req, res)) {
            return;
        }

        RequestResponseHelper reqRes = new RequestResponseHelper(req, res);
        // With prefix "/logs": "/logs/app.log" leaves "/app.log", which splits into ["",
        // "app.log"], so the name sits at index 1; "/logs" leaves "", which splits into [""], and
        // "/logs/" leaves "/", which splits into an empty array, so both get the index page.
        String[] path = reqRes.uri().substring(_pathPrefix.length()).split("/");
        List<File> logs = Lists.newArrayList();

        // A missing log directory yields an empty list, so the index shows no entries and no file
        // name can match.
        if(_logDir.isDirectory()) {
            for(File f : _logDir.listFiles()) {
                // The wildcard is matched against the bare file name, not the full path.
                if(Wildcard.matchPath(f.getName(), _wildcard)) {
                    logs.add(f);
                }
            }
        }

        // Newest logs first
        Collections.sort(logs, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                // o2 is compared to o1, so files with a later modification time come first.
                return new Date(o2.lastModified()).compareTo(new Date(o1.lastModified()));
            }
        });

        if(path.length > 1) {
            String name = path[1];

            // Only files that passed the wildcard filter can be served, so a requested name must
            // both match the wildcard and exist in the log directory.
            for(File log : logs) {
                if(log.getName().equals(name)) {
                    if(log.getName().endsWith(".gz")) {
                        // The compressed bytes are decompressed in memory and the whole text
                        // becomes the response content.
                        BufferedReader br = new BufferedReader(new InputStreamReader(new GZIPInputStream(new ByteArrayInputStream(_reader.read(log)))));
                        res.content(CharStreams.toString(br));
                        br.close();

                    } else {
                        try {
                            // If the helper serves the file it has produced the response, so the
                            // method returns here; if it throws, the reader's bytes are decoded as
                            // UTF-8 and used instead.
                            reqRes.serve(log);
                            return;
                        } catch(Exception e) {
                            res.content(new String(_reader.read(log), Charsets.UTF_8));
                            _reader.read(log);
                        }

                    }
                }
            }

            // Reached for gzip logs, for the fallback path and when no name matched; in the last
            // case the response ends with an empty text body.
            res.header("Content-Type", "text/plain")
               .end();

        } else {
            StringBuilder output = new StringBuilder();
            output.append("<html>\r\n")
                  .append("<head>\r\n")
                  .append("<link rel=\"stylesheet\" type=\"text/css\" href=\"" + reqRes.getRelativeRoot() + "jquery-ui/css/bootstrap.css\" />\r\n")
                  .append("<style type=\"text/css\">\r\n")
                  .append("pre {font-size: 10px;}\r\n")
                  .append(".logblock {margin-bottom: 10px;}\r\n")
                  .append(".logblock .modal-header {padding: 4px; margin: 2px;}\r\n")
                  .append(".logblock .modal-header span {float: left; left: -2px; top: -1px; position: relative; padding: 3px;}\r\n")
                  .append(".logblock ul {list-style-type: none; margin-left: 0px; padding-left: 15px; margin-top: 10px;}\r\n")
                  .append("</style>\r\n")
                  .append("</head>");
            output.append("<body><div id=\"logs\">");
            output.append("<div class=\"logblock off accordion-group\">");
            output.append("<div class=\"modal-header\">Log Files</div>");
            output.append("<div><ul>");

            // Each link is the relative root plus the request URI without its leading slash,
            // followed by "/" and the file name, so the links point back into this service.
            String encodedLogPath = reqRes.getRelativeRoot() + reqRes.uri().substring(1);
            for(File f : logs) {
                output.append("<li><a href='").append(encodedLogPath).append("/").append(f.getName()).append("'>").append(f.getName()).append("</a></li>");
            }

            output.append("</ul></div></div>");
            output.append("</div></body>");
            res.header("Content-Type", "text/html")
               .content(output.toString())
               .end();
        }
    }
}
