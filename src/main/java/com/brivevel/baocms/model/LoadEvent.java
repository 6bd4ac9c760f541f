package com.brivevel.baocms.model;

/* posted when a payment has answered: the screens close their loading dialog */
public class LoadEvent {
}
