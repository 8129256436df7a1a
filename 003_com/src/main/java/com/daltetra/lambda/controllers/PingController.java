package com.daltetra.lambda.controllers;

import com.daltetra.lambda.server.LambdaAPIControllerBase;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

/**
 * Answers the ping that API clients send before their queries, to check that the node is reachable.
 */
@Controller
public class PingController extends LambdaAPIControllerBase {

    @RequestMapping("/public/api/v1/ping")
    public void ping(HttpServletRequest req, HttpServletResponse resp) throws Exception {
        writeSimpleOK(resp);
    }
}
