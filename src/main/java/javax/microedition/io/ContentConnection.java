/*
 * Adds the content length; ContentLoader treats -1 as unknown.
 */
package javax.microedition.io;

/**
 * 该层主要实现文件、网络、文本消息的IO处理
 * 接口ContentConnection扩展自接口StreamConnection
 */
public interface ContentConnection extends StreamConnection {

    long getLength();
}
