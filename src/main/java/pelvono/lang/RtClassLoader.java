package pelvono.lang;

/**
 * A class loader that permits us to define a lot of classes.
 */
public class RtClassLoader
    extends ClassLoader
{
    /**
     * The class loader
     */
    private static RtClassLoader _pbcLoader = new RtClassLoader();
    
    /**
     * Unique counter for pbc classes created
     */
    private static int           _classCounter = 0;
    
    /**
     * Define a new class from the bytecodes provided.
     * @param cName
     * @param bytecodes
     * @return
     */
    public static synchronized Class primCreateMethodClass(String cName, byte[] bytecodes)
    {
        // With a null name, the class name comes from the bytecodes, so cName plays no part. Every
        // class shares this one static loader.
        Class<?> newClass = _pbcLoader.defineClass(null,bytecodes,0,bytecodes.length);
        _pbcLoader.resolveClass(newClass);
        
        return newClass;
    }
    
    /**
     * Return the next class name
     * @return
     */
    public static synchronized String primNextClassName()
    {
        //class name should have no ursp, just letters and numbers
        _classCounter++;
        // Synchronized so that each call gets a distinct number. For example, the third call
        // returns "rtPbc/r3".
        return new StringBuilder("rtPbc/r").append(Integer.toString(_classCounter)).toString();
    }

} // class RtClassloader
