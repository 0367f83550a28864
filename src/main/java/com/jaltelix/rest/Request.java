package com.jaltelix.rest;

/**
 * Base class of the request bodies sent through Retrofit with Gson.
 */
public class Request {
}
