/*
 * Names a method on an object by name and parameter types and calls it later through reflection,
 * as EndlessScrollListener does to request more rows. getMethod only finds public methods,
 * inherited ones included. exists() checks the lookup first; invoke() repeats it and logs every
 * failure instead of throwing.
 */
package de.sylalix.sylalix.helper;

import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

// Selector to dynamically call methods
public class Selector
{
    public Object classObject = null;
    public String methodName = null;
    public Class<?>[] paramsClass = null;

    public Selector (Object classObject, String methodName, Class<?>...paramsClass)
    {
        this.classObject = classObject;
        this.methodName = methodName;
        this.paramsClass = paramsClass;
    }

    /**
     * Check if the method is valid
     * @return true if the method exists on the object
     */
    public boolean exists ()
    {
        if(classObject == null)
        {
            Log.e("Selector", "classObject is null");
            return false;
        }
        try
        {
            // A missing or non-public method, or a mismatch with paramsClass, ends up in the catch
            // below.
            classObject.getClass().getMethod(methodName, paramsClass);
            return true;
        }
        catch (NoSuchMethodException e)
        {
            Log.e("Selector", "NoSuchMethodException " + classObject.getClass() + "." + methodName +"(" + paramsClass + ")" );
        }
        return false;
    }

    /**
     * Invoke method with given parameter
     */
    public void invoke (Object...params)
    {
        try
        {
            Method method = classObject.getClass().getMethod(methodName, paramsClass);
            try
            {
                // params must match paramsClass in count and type; otherwise
                // IllegalArgumentException is caught below.
                method.invoke(classObject, params);
            }
            catch (IllegalAccessException e)
            {
                e.printStackTrace();
            }
            catch (IllegalArgumentException e)
            {
                e.printStackTrace();
            }
            catch (InvocationTargetException e)
            {
                e.printStackTrace();
                Throwable cause = e;
                // Walks getCause to the deepest exception, stopping where the chain ends or loops
                // on itself, so the log names the root failure.
                while(true)
                {
                    Throwable ep = cause.getCause();
                    if (ep == null || cause == ep)
                    {
                        break;
                    }
                    cause = ep;
                }
                Log.e("Selector", "Exception cause is " + cause.getMessage());
                cause.printStackTrace();
            }
        }
        catch (NoSuchMethodException e)
        {
            e.printStackTrace();
        }
    }
}
