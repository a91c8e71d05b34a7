/*
 * Serves an admin endpoint where GET and POST behave the same way. Request parameters select
 * either a cluster shutdown, graceful or not, or a major or minor rebalance, and each rebalance
 * can run as a dry run. Only one action runs, chosen by a fixed order of parameter checks, and its
 * text result is written to the response one line at a time. When no parameter matches, the body
 * is the single line "false".
 */
package com.welmerix.rubix.servlet;

import com.welmerix.rubix.core.distribution.RubixDistribution;
import com.welmerix.rubix.rebalance.RebalanceTaskHandler;
import com.welmerix.rubix.rebalance.RebalanceTaskResult;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class JConsoleServlet extends HttpServlet {
    
    public static final String SHUTDOWN_SERVLET = "ShutdownServlet";
    /**
     * Name of the request parameter that selects a shutdown; only the values "true" and "false",
     * in any case, trigger one.
     */
    public static final String GRACEFUL_CONSTANT = "graceful";
    
    private static final long serialVersionUID = -6423099593102223435L;    

    public void init()
            throws ServletException {

        super.init();
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        execute(req, resp);
    }

    /**
     * Checks graceful, majorRebalanceDryRun, minorRebalanceDryRun, majorRebalance and
     * minorRebalance in that order and acts on the first match, so
     * ?graceful=TRUE&majorRebalance=true shuts the cluster down gracefully and never rebalances.
     */
    private void execute(HttpServletRequest req, HttpServletResponse resp) throws IOException {

        String resultString = null;
        RebalanceTaskResult rebalanceTaskResult = null;

        // A graceful value such as "yes" matches neither shutdown branch and falls through to the
        // rebalance checks.
        if (req.getParameter(JConsoleServlet.GRACEFUL_CONSTANT) != null && req.getParameter(
                JConsoleServlet.GRACEFUL_CONSTANT).equalsIgnoreCase("true")) {
            resultString = RubixDistribution.getInstance().clusterShutdown(true).toString();
        } else if (req.getParameter(JConsoleServlet.GRACEFUL_CONSTANT) != null && req.getParameter(
                JConsoleServlet.GRACEFUL_CONSTANT).equalsIgnoreCase("false")) {
            resultString = RubixDistribution.getInstance().clusterShutdown(false).toString();
        } else if (req.getParameter("majorRebalanceDryRun") != null && req.getParameter("majorRebalanceDryRun")
                .equalsIgnoreCase("true")) {
            rebalanceTaskResult = RebalanceTaskHandler.getInstance().triggerMajorRebalance(true);

        } else if (req.getParameter("minorRebalanceDryRun") != null && req.getParameter("minorRebalanceDryRun")
                .equalsIgnoreCase("true")) {
            rebalanceTaskResult = RebalanceTaskHandler.getInstance().triggerMinorRebalance(true);

        } else if (req.getParameter("majorRebalance") != null && req.getParameter("majorRebalance")
                .equalsIgnoreCase("true")) {
            rebalanceTaskResult = RebalanceTaskHandler.getInstance().triggerMajorRebalance(false);

        } else if (req.getParameter("minorRebalance") != null && req.getParameter("minorRebalance")
                .equalsIgnoreCase("true")) {
            rebalanceTaskResult = RebalanceTaskHandler.getInstance().triggerMinorRebalance(false);
        }

        // A rebalance result supplies the text; a shutdown leaves resultString set and
        // rebalanceTaskResult null, so only the no-match case is replaced by "false".
        if (rebalanceTaskResult != null) {
            resultString = rebalanceTaskResult.getResultString();
        } else if (resultString == null) {
            resultString = "false";
        }

        // Splitting on "\n" and writing each piece with println ends every line with the writer's
        // own line separator, so "ok\ndone" becomes two response lines.
        String[] resultLine = resultString.split("\n");
        for (String curLine : resultLine) {
            resp.getWriter().println(curLine + "");
        }
    }

    @Override
    public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {

        execute(req, resp);       
    }   
}
