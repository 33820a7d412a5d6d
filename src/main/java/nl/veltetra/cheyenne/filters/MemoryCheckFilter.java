package nl.veltetra.cheyenne.filters;

import java.io.IOException;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

import nl.zenvaro.util.Log4jUtil;

import org.apache.log4j.Logger;

/**
 * Filter that monitors memory usage and returns HTTP 429 when memory usage exceeds threshold.
 */
public class MemoryCheckFilter implements Filter {

    /** Source code version identifier. */
    public static final String SOURCECODE_VERSION = "$Revision: 1.1 $";

    /** The logger. */
    private static Logger log4j = Log4jUtil.createLogger();

    /** Memory threshold as percentage (0.0 to 1.0). Reject requests when exceeded. */
    private static final double MEMORY_THRESHOLD = 0.90;  // 90%


    /**
     * @see javax.servlet.Filter#init(javax.servlet.FilterConfig)
     */
    public void init(final FilterConfig filterConfig) throws ServletException {
        // No initialization needed
    }


    /**
     * @see javax.servlet.Filter#destroy()
     */
    public void destroy() {
        // No cleanup needed
    }


    /**
     * Check memory usage before processing request.
     * Returns HTTP 429 (Too Many Requests) when memory usage exceeds threshold.
     * @see javax.servlet.Filter#doFilter(javax.servlet.ServletRequest, javax.servlet.ServletResponse, javax.servlet.FilterChain)
     */
    public void doFilter(final ServletRequest request,
                         final ServletResponse response,
                         final FilterChain chain)
    throws IOException, ServletException {

        // Get JVM memory statistics
        Runtime runtime = Runtime.getRuntime();
        // maxMemory may be Long.MAX_VALUE when the JVM has no limit, which makes the ratio close
        // to zero so requests always pass.
        long maxMemory = runtime.maxMemory();
        long totalMemory = runtime.totalMemory();
        long freeMemory = runtime.freeMemory();
        // Used memory counts only the heap already reserved from the OS, so the ratio is measured
        // against the maximum the heap may grow to rather than its current size.
        long usedMemory = totalMemory - freeMemory;

        // Calculate memory usage percentage
        double memoryUsage = (double) usedMemory / (double) maxMemory;

        // Format memory values for logging (readable format)
        NumberFormat formatter = new DecimalFormat("#,###,###,###");
        String maxMemoryStr = formatter.format(maxMemory);
        String usedMemoryStr = formatter.format(usedMemory);

        // The message is only built when debug is enabled, but it is written at info level, so it
        // shows up only when the logger is set to debug.
        if (log4j.isDebugEnabled()) {
            log4j.info("Current memory usage: " + (memoryUsage * 100) + "% of max memory, " +
                       "Max Memory: " + maxMemoryStr + " bytes, Used Memory: " + usedMemoryStr + " bytes");
        }

        // Uses >= so a request is rejected at exactly 90% too; e.g. 921 MB used of a 1,024 MB max
        // gives about 0.899 and passes, 922 MB gives about 0.900 and is rejected.
        if (memoryUsage >= MEMORY_THRESHOLD) {
            // Memory threshold exceeded - reject request with HTTP 429
            HttpServletResponse httpResponse = (HttpServletResponse) response;
            // A rejected request never reaches the chain, so later filters and the servlet are
            // skipped for it.
            httpResponse.setStatus(429);  // Too Many Requests
            httpResponse.setHeader("Content-Type", "text/plain; charset=UTF-8");
            // The value is in seconds: 3600 seconds is one hour.
            httpResponse.setHeader("Retry-After", "3600");  // Suggest retry after 1 hour
            httpResponse.getWriter().write("Server is under heavy load, please try again later.");

            log4j.error("Memory usage has exceeded threshold (" + (MEMORY_THRESHOLD * 100) + "%). " +
                       "Blocking request. " +
                       "Max Memory: " + maxMemoryStr + " bytes, " +
                       "Used Memory: " + usedMemoryStr + " bytes");
        } else {
            // Memory OK - let request through
            chain.doFilter(request, response);
        }
    }

}
