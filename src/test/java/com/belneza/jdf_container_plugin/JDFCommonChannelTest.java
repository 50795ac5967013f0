package com.belneza.jdf_container_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.belneza.jdf_container_plugin.components.channel.protocol.IJDFMessageResult;
import com.belneza.jdf_container_plugin.container.JDFContainer;
import com.belneza.jdf_container_plugin.helper.common.IJDFCommonChannelListener;
import com.belneza.jdf_container_plugin.helper.common.JDFCommonChannel;
import com.belneza.jdf_router_plugin.FlutterHost;
import com.belneza.jdf_router_plugin.JDFRouter;
import com.belneza.jdf_router_plugin.JDFRouterPluginImpl;
import com.belneza.jdf_router_plugin.viewcontroller.JDFlutterActivity;
import com.jd.flutterplugin.push.JdpushFlutterPlugin;

import io.flutter.embedding.engine.plugins.FlutterPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class JDFCommonChannelTest {
    private static final String NATIVE = JDFCommonChannel.COMMON_CHANNEL_MODULE_NAME_NATIVE;
    private final JDFCommonChannel channel = JDFCommonChannel.getInstance();
    private Object reply;

    @Before
    public void setUp() throws Exception {
        FlutterHost.reset();
    }

    private static void start() {
        Robolectric.buildActivity(JDFlutterActivity.class).setup();
    }

    private static IJDFCommonChannelListener listener(final String name, final Collection<String> methods) {
        return new IJDFCommonChannelListener() {
            @Override public String getName() { return name; }
            @Override public Collection<String> getMethodNames() { return methods; }
            @Override public Object onMethodCalled(String method, Map<String, Object> arguments) {
                return name + ":" + method + ":" + arguments;
            }
        };
    }

    private final IJDFMessageResult<Object> result = new IJDFMessageResult<Object>() {
        @Override public void success(Object value) { reply = value; }
        @Override public void notImplemented() { reply = "notImplemented"; }
    };

    @Test
    public void engineCreationRegistersThePluginsAndTheChannelComponent() {
        start();
        List<Class<?>> classes = new ArrayList<>();
        for (FlutterPlugin plugin : JDFRouter.getInstance().engineProvider().getPlugins().getAll()) {
            classes.add(plugin.getClass());
        }
        assertEquals(Arrays.asList(JDFContainerPluginImpl.class, JDFRouterPluginImpl.class, JdpushFlutterPlugin.class), classes);
        assertNotNull(JDFContainer.getComponent("jdchannel"));
    }

    @Test
    public void listenersAreRefusedByTheRules() {
        assertFalse(channel.addListener(null));
        assertFalse(channel.addListener(listener(null, Collections.singletonList("m"))));
        assertFalse(channel.addListener(listener(" ", Collections.singletonList("m"))));
        assertFalse(channel.addListener(listener("a", null)));
        assertFalse(channel.addListener(listener("a", Collections.<String>emptyList())));
        assertFalse(channel.addListener(listener("a", Arrays.asList("m", ""))));
        assertTrue(channel.addListener(listener("a", Collections.singletonList("m"))));
    }

    @Test
    public void flutterCallReachesEveryListenerDeclaringTheMethod() {
        start();
        IJDFCommonChannelListener b = listener("b", Arrays.asList("foo", "bar"));
        channel.addListener(listener("a", Collections.singletonList("foo")));
        channel.addListener(b);
        channel.addListener(listener("c", Collections.singletonList("baz")));

        Object reply = FlutterHost.call(NATIVE, "foo", Collections.singletonMap("k", 1));
        assertEquals("{a=a:foo:{k=1}, b=b:foo:{k=1}}", String.valueOf(reply));
        assertEquals("notImplemented", FlutterHost.call(NATIVE, "none", null));

        channel.callNativeMethod("bar", null, result);
        assertEquals("{b=b:bar:null}", String.valueOf(this.reply));

        assertTrue(channel.removeListener(b));
        assertEquals("notImplemented", FlutterHost.call(NATIVE, "bar", null));
    }

    @Test
    public void callFlutterMethodReachesTheDartSideWithItsReply() {
        start();
        FlutterHost.dart().setDartHandler(JDFCommonChannel.COMMON_CHANNEL_MODULE_NAME_FLUTTER,
                (call, reply) -> reply.success("dart:" + call.method + call.arguments));
        channel.callFlutterMethod("hello", Collections.<String, Object>singletonMap("x", "y"), result);
        assertEquals("dart:hello{x=y}", reply);
    }

    @Test
    public void registrationBeforeTheChannelComponentIsRetriedLater() {
        assertTrue(channel.addListener(listener("a", Collections.singletonList("foo"))));
        start();
        assertEquals("notImplemented", FlutterHost.call(NATIVE, "foo", null));

        channel.register();
        assertEquals("{a=a:foo:null}", String.valueOf(FlutterHost.call(NATIVE, "foo", null)));
    }
}
