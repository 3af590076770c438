// Stand-in for Jira, the host program that loads this plugin, which is not served: it reads the plugin's
// atlassian-plugin.xml and starts what it declares, the way Jira does, handing on to Jetty, Jersey 1,
// activeobjects-core on H2 and Velocity for the real work. It does Jira's part for the plugin and no more.
package standin;

import com.atlassian.event.api.EventListener;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.event.issue.IssueEvent;
import com.atlassian.jira.issue.MutableIssue;
import com.atlassian.jira.security.xsrf.XsrfTokenGenerator;
import com.atlassian.plugins.rest.common.security.AnonymousAllowed;
import com.atlassian.sal.api.auth.LoginUriProvider;
import com.atlassian.sal.api.user.UserManager;
import com.atlassian.templaterenderer.TemplateRenderer;
import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.util.Option;
import com.sun.jersey.api.core.PackagesResourceConfig;
import com.sun.jersey.api.core.ResourceConfig;
import com.sun.jersey.api.json.JSONConfiguration;
import com.sun.jersey.spi.container.ContainerRequestFilter;
import com.sun.jersey.spi.container.ContainerResponseFilter;
import com.sun.jersey.spi.container.ResourceFilter;
import com.sun.jersey.spi.container.ResourceFilterFactory;
import com.sun.jersey.spi.container.servlet.ServletContainer;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.WebApplicationException;
import javax.xml.parsers.DocumentBuilderFactory;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.RuntimeConstants;
import org.apache.velocity.runtime.log.NullLogChute;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Builds the host's services, then a Jetty context on /jira whose Basic-login filter sets the
 * per-request user that the REST login rule, UserManager and XSRF tokens read; the plugin's
 * entities, components, servlets and REST packages from atlassian-plugin.xml come next, then the
 * login page and the event servlet. Unlike Jira, it serves this one plugin only, with no plugin
 * system to install, enable or disable it.
 */
public class JiraHost {
    public static final String CONTEXT = "/jira";

    /** The user that the current request logged in as with HTTP Basic, null for an anonymous request. */
    private static final ThreadLocal<InMemoryJira.Person> currentUser = new ThreadLocal<>();

    /** Calls the @EventListener methods of the registered listeners whose parameter takes the event. */
    private static class Events implements EventPublisher {
        private final List<Object> listeners = new CopyOnWriteArrayList<>();

        public void register(Object listener) { listeners.add(listener); }

        public void unregister(Object listener) { listeners.remove(listener); }

        public void publish(Object event) {
            for (Object listener : listeners)
                for (Method method : listener.getClass().getMethods())
                    if (method.isAnnotationPresent(EventListener.class) && method.getParameterCount() == 1
                            && method.getParameterTypes()[0].isInstance(event))
                        try {
                            // A listener's exception is thrown back to the publisher here and the
                            // remaining listeners are skipped, unlike Jira's EventPublisher, which
                            // logs it and goes on to the others.
                            method.invoke(listener, event);
                        } catch (InvocationTargetException e) {
                            throw new IllegalStateException(e.getCause());
                        } catch (IllegalAccessException e) {
                            throw new IllegalStateException(e);
                        }
        }
    }

    /** Atlassian REST's rule: a resource answers only a logged-in user unless it is marked AnonymousAllowed. */
    private static final ResourceFilterFactory LOGIN_REQUIRED = method ->
            method.isAnnotationPresent(AnonymousAllowed.class) || method.getResource().isAnnotationPresent(AnonymousAllowed.class)
                    ? null : Collections.<ResourceFilter>singletonList(new ResourceFilter() {
                        public ContainerRequestFilter getRequestFilter() {
                            return request -> {
                                if (currentUser.get() == null)
                                    throw new WebApplicationException(401);
                                return request;
                            };
                        }

                        public ContainerResponseFilter getResponseFilter() { return null; }
                    });

    private final InMemoryJira jira;
    private final HostActiveObjects activeObjects;
    private final Events events = new Events();
    private final List<Object> services = new ArrayList<>();
    private final List<DisposableBean> components = new ArrayList<>();
    private final Server server;

    public static void main(String[] args) throws Exception {
        if (args.length != 1) {
            System.err.println("usage: JiraHost <data file> (port: -Dstandin.port, default 2990)");
            System.exit(2);
        }
        JiraHost host = new JiraHost(new File(args[0]), Integer.getInteger("standin.port", 2990));
        System.out.println("Jira stand-in serving the plugin at http://localhost:" + host.port() + CONTEXT);
        host.server.join();
    }

    /** Starts the plugin on http://localhost:port/jira, port 0 taking a free one; H2 in memory. */
    public JiraHost(File dataFile, int port) throws Exception {
        jira = new InMemoryJira(dataFile);
        // Each host gets a fresh in-memory database that the disposal in stop shuts down, so
        // stored entities do not outlive the host, unlike Jira's, which keeps them.
        activeObjects = new HostActiveObjects("jdbc:h2:mem:jira" + System.nanoTime() + ";DB_CLOSE_DELAY=-1");
        ComponentAccessor.initialise(jira, currentUser::get);
        // The licence server stand-in: it always refuses, so no plugin licence is ever defined.
        PluginLicenseManager licenses = Option::none;
        LoginUriProvider loginUris = uri -> URI.create(CONTEXT + "/login.jsp?os_destination=" + encode(uri.toString()));
        UserManager users = new UserManager() {
            public String getRemoteUsername(HttpServletRequest request) {
                return currentUser.get() == null ? null : currentUser.get().name;
            }

            public boolean isSystemAdmin(String name) {
                return jira.user(name) != null && jira.user(name).systemAdmin;
            }
        };
        Collections.addAll(services, jira, activeObjects, events, licenses, loginUris, users, velocity(), xsrfTokens());

        server = new Server(new InetSocketAddress("localhost", port));
        ServletContextHandler context = new ServletContextHandler();
        context.setContextPath(CONTEXT);
        context.addFilter(new FilterHolder(basicLogin()), "/*", EnumSet.of(DispatcherType.REQUEST));
        startPlugin(context);
        context.addServlet(new ServletHolder(loginPage()), "/login.jsp");
        context.addServlet(new ServletHolder(issueEvents()), "/standin/event");
        server.setHandler(context);
        server.start();
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public void stop() throws Exception {
        server.stop();
        for (DisposableBean component : components)
            component.destroy();
        activeObjects.dispose();
    }

    private void startPlugin(ServletContextHandler context) throws Exception {
        Element plugin = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(JiraHost.class.getClassLoader().getResourceAsStream("atlassian-plugin.xml")).getDocumentElement();
        for (Element entity : elements(plugin, "entity"))
            activeObjects.migrate(Class.forName(entity.getTextContent().trim()));
        for (Element component : elements(plugin, "component")) {
            Object bean = create(Class.forName(component.getAttribute("class")));
            if (bean instanceof InitializingBean)
                ((InitializingBean) bean).afterPropertiesSet();
            if (bean instanceof DisposableBean)
                components.add((DisposableBean) bean);
        }
        for (Element servlet : elements(plugin, "servlet"))
            context.addServlet(new ServletHolder((Servlet) create(Class.forName(servlet.getAttribute("class")))),
                    "/plugins/servlet" + text(servlet, "url-pattern"));
        for (Element rest : elements(plugin, "rest")) {
            ResourceConfig config = new PackagesResourceConfig(text(rest, "package"));
            for (Class<?> resource : config.getClasses())
                config.getSingletons().add(create(resource));
            config.getClasses().clear();
            config.getFeatures().put(JSONConfiguration.FEATURE_POJO_MAPPING, true);
            config.getFeatures().put(ResourceConfig.FEATURE_DISABLE_WADL, true);
            config.getProperties().put(ResourceConfig.PROPERTY_RESOURCE_FILTER_FACTORIES, Arrays.asList(LOGIN_REQUIRED));
            context.addServlet(new ServletHolder(new ServletContainer(config)),
                    "/rest" + rest.getAttribute("path") + "/" + rest.getAttribute("version") + "/*");
        }
    }

    private static List<Element> elements(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        List<Element> elements = new ArrayList<>();
        for (int i = 0; i < nodes.getLength(); i++)
            elements.add((Element) nodes.item(i));
        return elements;
    }

    private static String text(Element parent, String tag) {
        return elements(parent, tag).get(0).getTextContent().trim();
    }

    /** Creates a plugin class through its public constructor, handing in the host's services by parameter type. */
    private Object create(Class<?> type) throws ReflectiveOperationException {
        Constructor<?> constructor = type.getConstructors()[0];
        Object[] arguments = new Object[constructor.getParameterCount()];
        for (int i = 0; i < arguments.length; i++)
            arguments[i] = service(constructor.getParameterTypes()[i]);
        return constructor.newInstance(arguments);
    }

    /**
     * Components built from the plugin's component elements are never added to services, so unlike
     * Jira, which can inject a plugin's own components into its servlets and resources, a
     * constructor that asks for one fails here.
     */
    private Object service(Class<?> type) {
        for (Object service : services)
            if (type.isInstance(service))
                return service;
        throw new IllegalStateException("the host has no service of type " + type.getName());
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Renders the plugin's Velocity templates from its classpath. */
    private static TemplateRenderer velocity() {
        VelocityEngine engine = new VelocityEngine();
        engine.setProperty(RuntimeConstants.RESOURCE_LOADER, "classpath");
        engine.setProperty("classpath.resource.loader.class", ClasspathResourceLoader.class.getName());
        engine.setProperty(RuntimeConstants.RUNTIME_LOG_LOGSYSTEM_CLASS, NullLogChute.class.getName());
        engine.init();
        // Only the caller's map reaches the template, unlike Jira's renderer, which also adds its
        // own context items such as i18n.
        return (name, context, writer) -> engine.getTemplate(name, "UTF-8").merge(new VelocityContext(context), writer);
    }

    /** Jira's XSRF tokens: a random token for each user name (the empty name for anonymous requests), kept while the host runs. */
    private static XsrfTokenGenerator xsrfTokens() {
        SecureRandom random = new SecureRandom();
        Map<String, String> tokens = new ConcurrentHashMap<>();
        return new XsrfTokenGenerator() {
            public String generateToken(HttpServletRequest request) {
                // Tokens are kept by user name in memory and never sent as a cookie, unlike Jira,
                // which hands the token to the browser in the atlassian.xsrf.token cookie.
                return tokens.computeIfAbsent(currentUser.get() == null ? "" : currentUser.get().name,
                        name -> new BigInteger(160, random).toString(16));
            }

            public boolean validateToken(HttpServletRequest request, String token) {
                return generateToken(request).equals(token);
            }
        };
    }

    /** Logs the request in by HTTP Basic against the data file's users; wrong credentials get 401. */
    private Filter basicLogin() {
        return new Filter() {
            public void init(FilterConfig config) {
            }

            public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
                    throws IOException, ServletException {
                String header = ((HttpServletRequest) request).getHeader("Authorization");
                InMemoryJira.Person user = null;
                if (header != null && header.startsWith("Basic ")) {
                    String[] credentials = new String(Base64.getDecoder().decode(header.substring(6).trim()),
                            StandardCharsets.UTF_8).split(":", 2);
                    user = jira.user(credentials[0]);
                    if (user == null || credentials.length < 2 || !credentials[1].equals(user.password)) {
                        challenge((HttpServletResponse) response);
                        return;
                    }
                }
                currentUser.set(user);
                try {
                    chain.doFilter(request, response);
                } finally {
                    currentUser.remove();
                }
            }

            public void destroy() {
            }
        };
    }

    private static void challenge(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"jira\"");
        response.sendError(401);
    }

    /** Jira's login page: asks a browser to log in, then sends it on to os_destination. */
    private static HttpServlet loginPage() {
        return new HttpServlet() {
            // A GET answers with a Basic challenge rather than Jira's login form, so only a client
            // that speaks HTTP Basic gets past it.
            protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
                if (currentUser.get() == null)
                    challenge(response);
                else
                    response.sendRedirect(request.getParameter("os_destination"));
            }
        };
    }

    /**
     * Raises an IssueEvent, as Jira does when a user acts on an issue: POST issue, type (event type id), user (left out
     * for an anonymous or system change).
     */
    private HttpServlet issueEvents() {
        return new HttpServlet() {
            protected void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException {
                MutableIssue issue = jira.getIssueObject(request.getParameter("issue"));
                InMemoryJira.Person user = jira.user(request.getParameter("user"));
                if (issue == null || user == null && request.getParameter("user") != null) {
                    response.sendError(400, "unknown issue or user");
                    return;
                }
                events.publish(new IssueEvent(issue, user, Long.valueOf(request.getParameter("type"))));
            }
        };
    }
}
