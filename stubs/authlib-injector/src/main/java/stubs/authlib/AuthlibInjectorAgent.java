package stubs.authlib;

import java.lang.instrument.Instrumentation;

/**
 * Stand-in for authlib-injector (the -javaagent that points the game's authentication at a
 * Yggdrasil-compatible server), which can't be had here. It only accepts the agent argument, the
 * Yggdrasil API root, and logs it to the game's output; it changes no classes.
 */
public final class AuthlibInjectorAgent {
    private AuthlibInjectorAgent() {
    }

    public static void premain(String agentArgs, Instrumentation instrumentation) {
        System.out.println("[authlib-injector stand-in] Yggdrasil API root: " + agentArgs);
    }
}
