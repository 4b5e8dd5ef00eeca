package example;

import cattura.agents.configuration.model.interfaces.Plugin;
import cattura.agents.configuration.model.proxies.EnvironmentProxy;
import cattura.agents.configuration.model.proxies.LoggingProxy;
import cattura.agents.configuration.model.proxies.MaintenanceTaskProxy;
import cattura.agents.configuration.model.proxies.PluginProxy;
import cattura.agents.configuration.model.proxies.SettingsProxy;
import cattura.agents.configuration.model.proxies.UpdaterProxy;
import cattura.agents.configuration.model.proxies.capture.MediaProcessingProxy;
import cattura.agents.configuration.model.proxies.integration.PublishingProxy;
import cattura.agents.configuration.model.vos.IncidentReport;
import cattura.agents.configuration.model.vos.events.internal.IncidentEvent;
import cattura.agents.configuration.model.vos.plugin.PluginInfo;
import cattura.utils.settings.Settings;
import cattura.web.console.ConsolePlugin;
import cattura.web.server.proxies.AuthenticationProxy;
import cattura.web.server.proxies.UserSessionProxy;
import cattura.web.server.vos.events.WebServerEvent;

import com.cattura.share.processor.Processor;
import com.google.common.base.Charsets;
import com.google.common.collect.HashBasedTable;
import com.google.common.collect.ImmutableListMultimap;
import com.google.common.collect.Iterables;
import com.google.common.collect.Table;
import com.google.common.io.Files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import lombok.Getter;
import lombok.RequiredArgsConstructor;

import org.puremvc.java.multicore.interfaces.INotification;
import org.puremvc.java.multicore.patterns.command.SimpleCommand;
import org.puremvc.java.multicore.patterns.facade.Facade;
import org.puremvc.java.multicore.patterns.proxy.Proxy;
import org.webbitserver.WebServer;
import org.webbitserver.WebServers;
import org.webbitserver.handler.AliasHandler;
import org.webbitserver.handler.EmbeddedResourceHandler;

import com.cattura.agents.bridge.model.MediaProcessingModule;

/**
 * Example host, a stand-in for the host program's part and no more: it lays out a data folder, builds the PureMVC
 * facade with the host's proxies and exception handling, loads the console plug-in and a stand-in log downloader
 * plug-in, and serves them on loopback.
 * <p>
 * Usage: {@code ConsoleHost PORT DATA_FOLDER [NAME:PASSWORD:ROLE ...]}
 */
@Getter
@RequiredArgsConstructor
public final class ConsoleHost {
	private final Facade _facade;
	private final Processor _processor;
	private final ConsolePlugin _plugin;
	private final WebServer _webServer;

	public static void main(String[] args) throws Exception {
		start(Integer.parseInt(args[0]), new File(args[1]), new File("src/main/resources"),
				Arrays.copyOfRange(args, 2, args.length));
		System.out.println("Console at http://127.0.0.1:" + args[0] + "/console/");
	}

	/**
	 * @param pluginDirectory The console plug-in's resource folder.
	 * @param accounts The users, each as name:password:role.
	 */
	public static ConsoleHost start(int port, File dataDirectory, File pluginDirectory, String... accounts) throws Exception {
		// data folder
		EnvironmentProxy environment = new EnvironmentProxy(dataDirectory);
		environment.getStorageDirPath().mkdirs();
		environment.getLogPath().mkdirs();
		for (File settings : Iterables.concat(environment.getSystemSettingsFilePaths(), environment.getUserSettingsFilePaths())) {
			if (!settings.exists())
				Files.asCharSink(settings, Charsets.UTF_8).write("{}");
		}
		Settings userSettings = new Settings(environment.getUserSettingsFilePaths().get(0));

		// facade with the host's proxies
		Table<String, String, String> users = HashBasedTable.create();
		for (String account : accounts) {
			String[] parts = account.split(":", 3);
			users.put(parts[0], parts[1], parts[2]);
		}
		Properties version = new Properties();
		version.load(ConsoleHost.class.getResourceAsStream("version.properties"));
		MediaProcessingModule self = new MediaProcessingModule((int) ProcessHandle.current().pid(), List.of());
		PluginProxy plugins = new PluginProxy();
		Facade facade = new Facade(UUID.randomUUID().toString());
		for (Proxy proxy : List.of(environment, new SettingsProxy(userSettings), new LoggingProxy(environment.getLogPath()),
				new MaintenanceTaskProxy(), plugins, new MediaProcessingProxy(List.of(self)), new PublishingProxy(self),
				new AuthenticationProxy(users), new UserSessionProxy(),
				new UpdaterProxy(new UpdaterProxy.VersionInfo(version.getProperty("version"), version.getProperty("build"),
						new SimpleDateFormat("yyyyMMddHHmm").parse(version.getProperty("build")), "")))) {
			facade.registerProxy(proxy);
		}

		// exception handling: incidents go to the Processor's subscribers
		Processor processor = new Processor();
		facade.registerCommand("HANDLE_EXCEPTION", () -> new SimpleCommand() {
			@Override
			public void execute(INotification notification) {
				Object body = notification.getBody();
				processor.publish(new IncidentEvent(body instanceof IncidentReport ? (IncidentReport) body :
						new IncidentReport((Throwable) body)));
			}
		});

		// the plug-in: injected, registered, loaded
		ConsolePlugin plugin = new ConsolePlugin();
		PluginInfo<ConsolePlugin> info = new PluginInfo<>(ConsolePlugin.NAME, pluginDirectory, ImmutableListMultimap.of());
		Map<Class<? extends Annotation>, Object> injections = Map.of(Plugin.Inject.Info.class, info,
				Plugin.Inject.Settings.class, userSettings, Plugin.Inject.Facade.class, facade);
		for (Field field : ConsolePlugin.class.getDeclaredFields()) {
			for (Map.Entry<Class<? extends Annotation>, Object> injection : injections.entrySet()) {
				if (field.isAnnotationPresent(injection.getKey())) {
					field.setAccessible(true);
					field.set(plugin, injection.getValue());
				}
			}
		}
		plugins.add(info);
		processor.register(plugin);
		for (Method method : ConsolePlugin.class.getMethods()) {
			if (method.isAnnotationPresent(Plugin.On.Load.class))
				method.invoke(plugin);
		}

		// stand-in for the log downloader plug-in
		plugins.add(new PluginInfo<>("log-downloader-plugin", dataDirectory, ImmutableListMultimap.of(
				"createLogArchiveForIncident", arguments -> zipFiles(environment.getLogPath()))));

		// web server: the session's user, the host's static files, then the plug-in's handlers
		UserSessionProxy sessions = (UserSessionProxy) facade.retrieveProxy(UserSessionProxy.NAME);
		WebServer server = WebServers.createWebServer(Executors.newSingleThreadExecutor(),
				new InetSocketAddress("127.0.0.1", port), URI.create("http://127.0.0.1:" + port));
		server.add((req, res, control) -> {
			req.data("user", sessions.getSessionForRequest(req, res).getUser());
			control.nextHandler();
		});
		server.add("/jquery-ui/css/bootstrap.css", new AliasHandler("/webjars/bootstrap/2.3.2/css/bootstrap.css"));
		server.add("/jquery-ui/js/bootstrap.js", new AliasHandler("/webjars/bootstrap/2.3.2/js/bootstrap.js"));
		server.add("/jquery-ui/js/jquery.js", new AliasHandler("/webjars/jquery/1.12.4/jquery.js"));
		server.add(new EmbeddedResourceHandler("META-INF/resources"));
		processor.publish(new WebServerEvent(server));
		server.start().get();
		return new ConsoleHost(facade, processor, plugin, server);
	}

	private static File zipFiles(File directory) throws IOException {
		File archive = File.createTempFile("logs", ".zip");
		archive.deleteOnExit();
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(archive))) {
			for (File file : directory.listFiles(File::isFile)) {
				zip.putNextEntry(new ZipEntry(file.getName()));
				Files.copy(file, zip);
			}
		}
		return archive;
	}
}
