package br.com.jalbetro.blueprint;

public enum Status {
	NoBluetooth, FileNotFound, Error, Connecting, Connected, Sending, Ready
}
