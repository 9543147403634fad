package DorreDor;

/** A command that gets no reply (statement close, send long data). */
public class NoResponse {
}
