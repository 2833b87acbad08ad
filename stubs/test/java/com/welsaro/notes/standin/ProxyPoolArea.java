package com.welsaro.notes.standin;

final class ProxyPoolArea implements StandInServer.Area {
    ProxyPoolArea(StandInServer server) { }
    @Override public StandInServer.Reply serve(StandInServer.Call call) { return null; }
}
