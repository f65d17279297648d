// Stand-in for the MeChat customer-chat SDK, which can't be had: the agent serving the user.
package com.mechat.mechatlibrary.bean;

public class MCService {
}
