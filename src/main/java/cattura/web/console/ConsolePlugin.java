package cattura.web.console;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.internal.ImminentProcessingAgentRestartEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserPoweroffEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserRebootEvent;
import cattura.agents.configuration.model.vos.events.internal.ImminentUserRestartEvent;
import cattura.agents.configuration.model.vos.events.internal.IncidentEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;
import cattura.web.console.tasks.ExceptionInfodumpPurgeTask;
import cattura.web.console.webservice.CatturaLogViewService;
import cattura.web.console.webservice.ClientConsoleService;
import cattura.web.console.webservice.ClientEvalService;
import cattura.web.console.webservice.ExceptionLoggingService;
import cattura.web.console.webservice.LogEventStreamService;
import cattura.web.console.webservice.LoginService;
import cattura.web.console.webservice.PathPrefixService;
import cattura.web.console.webservice.PluginManageService;
import cattura.web.console.webservice.ProxyHandler;
import cattura.web.console.webservice.SettingsManageService;
import cattura.web.console.webservice.SystemLogViewService;
import cattura.web.console.webservice.ThreadViewService;
import cattura.web.console.webservice.helpers.ExceptionDumper;
import cattura.web.server.interfaces.User;
import cattura.web.server.vos.RequestResponseHelper;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.share.processor.Processor;
import com.google.common.base.Splitter;
import com.google.common.primitives.Longs;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.puremvc.java.multicore.patterns.facade.Facade;
import org.webbitserver.HttpControl;
import org.webbitserver.HttpHandler;
import org.webbitserver.HttpRequest;
import org.webbitserver.HttpResponse;
import org.webbitserver.WebServer;

/**
 * Web server service console plugin to access monitoring through a web browser. This plugin opens a web service
 * at path /console/ that optionally includes the following subpaths:
 * <ul>
 *     <li>/console/login - Provides a login page to access the protected console pages</li>
 *     <li>/console/threads - Shows active threads of the processing and publishing agents</li>
 *     <li>/console/exceptions - Shows recent exceptions and download links for their details</li>
 *     <li>/console/glances - Launches the Glances monitoring tool and provides a proxied window to it</li>
 *     <li>/console/eval - Offers a browser tty to execute code on the running system, requires
 *     setting "enable-eval" to true</li>
 *     <li>/console/logs - Provides a web interface to Cattura's and several system services' logfiles</li>
 * </ul>
 */
@PluginImplementation
public class ConsolePlugin implements Plugin {
  public static final String NAME = ConsolePlugin.class.getName();

  /**
   * Valid settings for this plugin.
   */
  public static final class SettingNames {
    /**
     * Decides whether the console will make Cattura evaluate scripts submitted by the console user.
     * This is an extremely powerful tool so use with care, especially around uncontrolled network access.
     */
    public static final String ENABLE_EVAL = "enable-eval";
    /**
     * Decides whether to log system exceptions.
     */
    public static final String LOG_EXCEPTIONS = "log-exceptions";
    /**
     * Decides whether exception dumps will include log files.
     */
    public static final String ATTACH_LOG_DUMPS = "attach-log-dumps";

    private SettingNames() {
    }
  }

  public static final class SettingDefaults {
    public static final boolean LOG_EXCEPTIONS = true;
    public static final boolean ATTACH_LOG_DUMPS = true;
  }

  /**
   * List of roles that are allowed to access the console.
   */
  private static final String[] ALLOWED_ROLES = {"Administrator"};
  /**
   * Permission guard for console access.
   */
  private static final String PERMISSION = "use console";

  @Plugin.Inject.Info
  private PluginInfo _info;

  @Plugin.Inject.Settings
  private Settings _settings;

  @Plugin.Inject.Facade
  private Facade _facade;

  /**
   * Service that captures incident reports and exposes them as downloadable dumps.
   */
  private ExceptionLoggingService _exceptionLog;

  /**
   * Python process launched to run Glances along with an instance of this plugin.
   */
  private Process _glances;

  @Plugin.On.Load
  public void onLoad() {
    // grant console permission to the allowed roles
    for (String name : ALLOWED_ROLES) {
      // Each name in ALLOWED_ROLES must exist as a role; Optional.get throws otherwise and aborts
      // loading.
      User.Role role = User.Role.get(name).get();
      role.grant(PERMISSION);
    }

    // launch glances
    try {
      // Glances runs as a child python3 process sharing this JVM's standard streams and ends with
      // it; if launching fails, _glances stays null and the glances path reports the failure
      // instead of proxying.
      _glances =
          new ProcessBuilder("python3", _info.getResource("glances").getAbsolutePath()).inheritIO().start();
      Runtime.getRuntime().addShutdownHook(new Thread(_glances::destroy));
      _info.getLogger().log(Level.INFO, "Glances process launched");
    } catch (IOException e) {
      // A failed launch is reported but does not stop loading, so the exception log is still set
      // up.
      _facade.sendNotification("HANDLE_EXCEPTION", e);
    }

    // setup exception log
    if (isLoggingExceptions()) {
      boolean attachLogDumps = _settings.getBoolean(SettingNames.ATTACH_LOG_DUMPS).orElse(
          SettingDefaults.ATTACH_LOG_DUMPS);
      final File exceptionDir = getExceptionDumpsDirectory();
      // Only the parent is created here so the legacy directory can still be renamed into place
      // before the dump directory itself exists.
      exceptionDir.getParentFile().mkdirs();

      // migrate legacy exception dumps directory to the storage directory
      final File legacyDir = _info.getResource(EXCEPTION_DUMPS_DIR);
      // Migration runs only when the new directory does not exist yet, so a dump directory already
      // in storage is never overwritten.
      if (legacyDir.exists() && !exceptionDir.exists()) {
        _info.getLogger().log(Level.INFO, "Moving legacy exception dump directory {0} to {1}",
            new Object[]{legacyDir, exceptionDir});
        // The rename result is ignored; if it fails, mkdir below creates an empty directory and
        // the legacy dumps stay where they were.
        legacyDir.renameTo(exceptionDir);
      }

      //noinspection ResultOfMethodCallIgnored
      exceptionDir.mkdir();
      ExceptionDumper dumper = new ExceptionDumper(_facade, exceptionDir,
          attachLogDumps, _info.getLogger());
      _exceptionLog = new ExceptionLoggingService(this, dumper);

      // periodically invalidate the dumper cache
      MaintenanceTaskProxy maintenanceTaskProxy = (MaintenanceTaskProxy) _facade
          .retrieveProxy(MaintenanceTaskProxy.NAME);
      // The dumper cache is invalidated hourly, so the dumped report list may lag changes made
      // outside the dumper by up to that interval.
      maintenanceTaskProxy.builder().withTitle("Exception Dumper cache invalidator")
          .withRunnable(dumper::invalidateCache).withInterval(Duration.ofHours(1)).submit();

      SettingsProxy settingsProxy = (SettingsProxy) _facade.retrieveProxy("SettingsProxy");

      // periodically remove older exception infodump files as configured
      maintenanceTaskProxy.builder().withTitle("Exception infodump purge timer")
          .withInterval(Duration.ofMinutes(30))
          .withRunnable(new ExceptionInfodumpPurgeTask(settingsProxy.getUserSettings(), exceptionDir))
          .submit();
    }
  }

  /**
   * After the web server has been created, append console services as subpaths to it.
   *
   * @param serverEvent The event that contains the web server to add services to.
   */
  @Processor.Subscribe(type = WebServerEvent.class)
  public void onWebServerCreate(WebServerEvent serverEvent) {
    WebServer webServer = serverEvent.getWebServer();
    LoggingProxy logging = (LoggingProxy) _facade.retrieveProxy(LoggingProxy.NAME);

    LogEventStreamService streamLogger = new LogEventStreamService(_facade, this);
    webServer.add("/console/login", new LoginService(_facade, this));
    webServer.add("/console/threads", new ThreadViewService(this,
        (MediaProcessingProxy) _facade.retrieveProxy(MediaProcessingProxy.NAME),
        (PublishingProxy) _facade.retrieveProxy(PublishingProxy.NAME)));
    // The stream service is registered before its callback is attached below, so log events reach
    // it only once the server is set up.
    webServer.add("/console/log", streamLogger);

    if (_exceptionLog != null) {
      String subpath = "/console/exceptions";
      // This handler is added before the two "/console/exceptions" handlers below and checks the
      // prefix with a trailing '/', so the bare listing path passes on to them.
      webServer.add((req, res, ctl) -> {
        if (!req.uri().startsWith(subpath + "/")) {
          ctl.nextHandler();
          return;
        }

        if (!ensureValidUser(req, res)) {
          return;
        }

        // The part after "/console/exceptions/" splits at the first '/' only, so
        // "1700000000000/log.txt" gives ["1700000000000", "log.txt"] and a file name may itself
        // hold slashes. With no '/' there is no second element, and that or a non-numeric first
        // part passes on to the next handler.
        List<String> params = Splitter.on('/').limit(2).splitToList(req.uri().substring(subpath.length() + 1));
        Map<Date, ExceptionDumper.SerializedIncidentReport> dumps = _exceptionLog.getExceptionDumper().getDumpedReports();

        // Dumps are keyed by their Date, so the first path segment must be the exact epoch
        // milliseconds of a dumped report; any other value falls through to the next handler.
        Long time = Longs.tryParse(params.get(0));
        ExceptionDumper.SerializedIncidentReport exceptionInfo = time == null ? null : dumps.get(new Date(time));
        if (exceptionInfo == null || params.size() < 2) {
          ctl.nextHandler();
          return;
        }

        // Only files already listed as attachments of that report can be served; the name is
        // matched exactly, never resolved as a path.
        File attachment = exceptionInfo.getAttachments().stream()
            .filter(f -> f.getName().equals(params.get(1)))
            .findAny()
            .orElse(null);

        if (attachment == null || !attachment.exists()) {
          ctl.nextHandler();
          return;
        }

        new RequestResponseHelper(req, res).serve(attachment);
      });

      // Order matters: this handler answers only DELETE on the listing path and passes every other
      // method on to the ExceptionLoggingService added next.
      webServer.add(subpath, (req, res, ctl) -> {
        if (!ensureValidUser(req, res)) {
          return;
        }

        if (!req.method().equalsIgnoreCase("delete")) {
          ctl.nextHandler();
          return;
        }

        _exceptionLog.getExceptionDumper().clear();
        res.status(200).end();
      });

      webServer.add(subpath, _exceptionLog);
    }

    webServer.add("/console/plugins", new PluginManageService(_facade, this));
    webServer.add("/console/settings", new SettingsManageService(_facade, this));

    // From here on every logging event is pushed to the stream service.
    logging.addCallback(streamLogger::send);

    webServer.add(new ClientConsoleService(_facade, this));

    // eval feature is locked down by configuration
    if (isEvalEnabled()) {
      webServer.add("/console/eval", new ClientEvalService(_facade, this));
    }

    // proxy requests to the local glances web server
    String proxySubpath = "/console/glances";
    // Requests under "/console/glances" are checked for login before anything is forwarded to the
    // Glances server on local port 61208.
    webServer.add(new PathPrefixService(proxySubpath, new HttpHandler() {
      private final HttpHandler _proxy =
          new ProxyHandler(proxySubpath, "http://127.0.0.1:61208");

      @Override
      public void handleHttpRequest(HttpRequest req, HttpResponse res, HttpControl ctl) throws Exception {
        if (!ensureValidUser(req, res)) {
          return;
        }

        // A null process means the launch in onLoad failed, so a plain text notice is sent instead
        // of proxying.
        if (_glances == null) {
          res.header("Content-Type", "text/plain")
              .content("Glances process failed to load. See log for more details.")
              .end();
          return;
        }

        _proxy.handleHttpRequest(req, res, ctl);
      }
    }));

    webServer.add(new CatturaLogViewService(_facade, this, "/console/logs/cattura"));
    // Each log view serves files from its directory whose names match the given pattern; "*"
    // exposes every file in it.
    webServer.add(new SystemLogViewService(this, "/console/logs/nginx", new File("/var/log/nginx"), "*"));
    webServer.add(new SystemLogViewService(this, "/console/logs/installer", new File("/var/cattura/logs/installer"), "*"));
    webServer.add(new SystemLogViewService(this, "/console/logs/syslog", new File("/var/log"), "syslog*"));
    webServer.add(new SystemLogViewService(this, "/console/logs/kernel", new File("/var/log"), "kern.log*"));
    webServer.add(new SystemLogViewService(this, "/console/logs/udev", new File("/var/log"), "udev*"));
    webServer.add(new SystemLogViewService(this, "/console/logs/dmesg", new File("/var/log"), "dmesg*"));
    webServer.add(new SystemLogViewService(this, "/console/logs/blackmagic-daemon",
        new File("/var/log/blackmagic-daemon"), "*"));
  }

  @Processor.Subscribe(type = ImminentProcessingAgentRestartEvent.class)
  public void onImminentProcessingAgentRestartEvent(ImminentProcessingAgentRestartEvent event) {
    // The module may be null, in which case "<n/a>" stands in for the PID.
    logUserMaintenanceAction("Processing Agent PID " +
        (event.getModule() != null ? event.getModule().getPID() : "<n/a>") +
        " was restarted");
  }

  @Processor.Subscribe(type = ImminentUserRebootEvent.class)
  public void onImminentUserRebootEvent(ImminentUserRebootEvent event) {
    logUserMaintenanceAction("User initiated operating system reboot");
  }

  @Processor.Subscribe(type = ImminentUserPoweroffEvent.class)
  public void onImminentUserPoweroffEvent(ImminentUserPoweroffEvent event) {
    logUserMaintenanceAction("User initiated recorder power-off");
  }

  @Processor.Subscribe(type = ImminentUserRestartEvent.class)
  public void onImminentUserRestartEvent(ImminentUserRestartEvent event) {
    logUserMaintenanceAction("User initiated CaptureCast service restart");
  }

  /**
   * Handle an exception thrown by another Cattura component by logging it to the console.
   *
   * @param event The exception that occurred.
   */
  @Processor.Subscribe(type = IncidentEvent.class)
  public void handleException(IncidentEvent event) {
    if (_exceptionLog != null) {
      _exceptionLog.log(event.getIncident());
    }
  }

  /**
   * Records a user maintenance action as an info dump and reports it as an incident.
   *
   * @param message The message to log as user action.
   */
  public void logUserMaintenanceAction(String message) {
    // Without the exception log, user actions are neither dumped nor reported.
    if (_exceptionLog == null) {
      return;
    }

    IncidentReport incidentReport = new IncidentReport(message);
    // The info dump is written before the notification is sent, so the dump exists when the
    // incident is handled.
    _exceptionLog.getExceptionDumper().createInfoDumpForIncident(incidentReport);
    _facade.sendNotification("HANDLE_EXCEPTION", incidentReport);
  }

  /**
   * Ensure that a client has logged in and has access, or
   * this method will redirect to the login page and ask for credentials.
   *
   * @param request Client request to check.
   * @param response Response to write redirect to, if any.
   * @return Returns true if a valid user is attached to this request.
   */
  public boolean ensureValidUser(HttpRequest request, HttpResponse response) {
    User user = (User) request.data("user");
    // Access is granted only to the "Administrator" role, checked directly, not through PERMISSION
    // granted in onLoad.
    if (user != null && user.isRole("Administrator")) {
      return true;
    }

    // write login redirect
    if (response != null) {
      // The redirect is built from the Host header and always uses http.
      response.status(302).header("Location",
          "http://" + request.header("Host") + "/console/login")
          .end();
    }

    return false;
  }

  /**
   * Helpers to read plugin settings.
   */
  public boolean isEvalEnabled() {
    // Eval stays off unless the setting is explicitly true.
    return _settings.getBoolean(SettingNames.ENABLE_EVAL).orElse(false);
  }

  public boolean isLoggingExceptions() {
    return _settings.getBoolean(SettingNames.LOG_EXCEPTIONS).orElse(SettingDefaults.LOG_EXCEPTIONS);
  }

  /**
   * Get whether Glances is available.
   *
   * @return Returns true if Glances has started and is available for use.
   */
  public boolean isGlancesAvailable() {
    return _glances != null;
  }

  /**
   * Retrieves a directory to safely store persistent data in.
   */
  private File getStorageDirectory() {
    EnvironmentProxy environment = (EnvironmentProxy) _facade.retrieveProxy(EnvironmentProxy.NAME);
    // Plugin data lives in a "ConsolePlugin" subdirectory of the environment's storage directory.
    return new File(environment.getStorageDirPath(), "ConsolePlugin");
  }

  /**
   * The same name is used for the legacy plugin resource directory and the new storage
   * subdirectory, which lets onLoad migrate one to the other.
   */
  private static final String EXCEPTION_DUMPS_DIR = "exception_logs";

  private File getExceptionDumpsDirectory() {
    return new File(getStorageDirectory(), EXCEPTION_DUMPS_DIR);
  }

  /**
   * Retrieves the info on this plugin.
   *
   * @return Returns information on this plugin.
   */
  public PluginInfo getInfo() {
    return _info;
  }
}
