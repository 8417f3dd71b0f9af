package com.selnelor.android.hianilib.stubs;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

/**
 * Stand-in for the GPU: gl is a GL10 whose glGenTextures hands out new texture names 1, 2, 3, ...
 * (kept in names) and whose other GL calls do nothing. It answers hashCode, equals and toString
 * as any object does.
 */
public class GpuStandIn implements InvocationHandler {
    public final ArrayList<Integer> names = new ArrayList<Integer>();
    public final GL10 gl = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
            new Class<?>[] {GL10.class}, this);

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "glGenTextures":
                int[] textures = (int[]) args[1];
                for (int i = 0; i < (Integer) args[0]; i++) {
                    names.add(names.size() + 1);
                    textures[(Integer) args[2] + i] = names.size();
                }
                return null;
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "GpuStandIn@" + Integer.toHexString(System.identityHashCode(proxy));
            default:
                // glGetError: no error
                return method.getReturnType() == int.class ? 0 : null;
        }
    }
}
