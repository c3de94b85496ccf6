/*
 * Tracks registered activities and services so other managers can get a Context. Each list keeps
 * the newest registration first. Removing the current object falls back to the newest one
 * remaining, and getContext prefers an activity over a service. init creates the lists, so it must
 * run before any setContext call.
 */
package com.pelradex.idea.silencelaunch.manager.impl;

import android.app.Activity;
import android.app.Service;
import android.content.Context;

import com.pelradex.idea.silencelaunch.manager.Manager;

import java.util.ArrayList;

import lombok.Data;

/**
 * 上下文管理器
 */
@Data
public class ContextManager implements Manager {

    private Service service;
    private Activity activity;
    private ArrayList<Service> serviceList;
    private ArrayList<Activity> activityList;

    @Override
    public void init() {
        serviceList = new ArrayList<>();
        activityList = new ArrayList<>();
    }

    public void setContext(Activity activity) {
        this.activity = activity;
        // Registering the same object again makes it current, but it does not move within the
        // list.
        if (!activityList.contains(activity)) {
            activityList.add(0, activity);
        }
    }

    public void setContext(Service service) {
        this.service = service;
        if (!serviceList.contains(service)) {
            serviceList.add(0, service);
        }
    }

    public void removeContext(Activity activity) {
        activityList.remove(activity);
        if (this.activity == activity) {
            // Example: registering A then B gives the list [B, A]. Removing B makes A current, and
            // removing A after that leaves null.
            if (activityList.size() > 0) {
                this.activity = activityList.get(0);
            } else {
                this.activity = null;
            }
        }
    }

    public void removeContext(Service service) {
        serviceList.remove(service);
        if (this.service == service) {
            if (serviceList.size() > 0) {
                this.service = serviceList.get(0);
            } else {
                this.service = null;
            }
        }
    }

    /**
     * 获得最合适的基类上下文
     *
     * @return 最合适的基类上下文
     */
    public Context getContext() {
        if (activity != null) {
            return activity;
        }
        // This is null when neither an activity nor a service is registered.
        return service;
    }
}
