// Stand-in for the platform's Log: the services hold one and call none of its methods.
package kd.bos.logging;

public interface Log {
}
