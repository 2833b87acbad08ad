package com.welsaro.notes.standin;

final class ServiceArea implements StandInServer.Area {
    ServiceArea(StandInServer server) { }
    @Override public StandInServer.Reply serve(StandInServer.Call call) { return null; }
}
