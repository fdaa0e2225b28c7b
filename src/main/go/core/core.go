// Package core implements the messenger core: it connects to the messenger server, sends texts
// and files, and hands what the server sends to a MessageListener.
package core

import (
	"encoding/json"
	"errors"
	"net"
	"strconv"
	"sync"
	"time"
)

// MessageListener is implemented on the Java side and passed to StartClient.
type MessageListener interface {
	OnConnectionStatusChanged(status int64)
	OnFileReceived(name string, data []byte, senderID, timestamp int64)
	OnMessageReceived(text string, senderID, timestamp int64)
	OnStatusReceived(userID int64, online bool, lastSeen int64)
}

// frame is one JSON value on the wire. ID is the user in a hello, the target of what a client
// sends, the sender of what the server relays, and the user of a status.
type frame struct {
	Type   string // hello, msg, file or status
	ID     int64
	Token  string `json:",omitempty"`
	Text   string `json:",omitempty"` // the text, or the file's name
	Data   []byte `json:",omitempty"`
	Online bool   `json:",omitempty"`
	Time   int64  `json:",omitempty"`
}

// mu guards the settings and the connection; no listener callback is made while holding it.
var (
	mu       sync.Mutex
	conn     net.Conn
	server   string
	hello    frame
	listener MessageListener
)

// StartClient connects to server (host:port) as user, a decimal id, and hands what arrives to l.
func StartClient(srv, user, token string, l MessageListener) error {
	id, err := strconv.ParseInt(user, 10, 64)
	if err != nil {
		return errors.New("user is not a number: " + user)
	}
	mu.Lock()
	server, hello, listener = srv, frame{Type: "hello", ID: id, Token: token}, l
	mu.Unlock()
	return connect()
}

// Reconnect closes the connection and dials again with the settings of StartClient.
func Reconnect() {
	if err := connect(); err != nil {
		mu.Lock()
		l := listener
		mu.Unlock()
		if l != nil {
			l.OnConnectionStatusChanged(0)
		}
	}
}

// Stop closes the connection; the listener hears nothing more.
func Stop() {
	mu.Lock()
	defer mu.Unlock()
	closeLocked()
}

func SendMessage(text string, targetID int64) {
	send(frame{Type: "msg", ID: targetID, Text: text})
}

func SendFile(name string, data []byte, targetID int64) {
	send(frame{Type: "file", ID: targetID, Text: name, Data: data})
}

func connect() error {
	mu.Lock()
	closeLocked()
	c, err := net.DialTimeout("tcp", server, 10*time.Second)
	if err == nil {
		if err = json.NewEncoder(c).Encode(hello); err != nil {
			c.Close()
		} else {
			conn = c
		}
	}
	l := listener
	mu.Unlock()
	if err == nil {
		go read(c, l)
	}
	return err
}

func closeLocked() {
	if conn != nil {
		conn.Close()
		conn = nil
	}
}

func send(f frame) {
	mu.Lock()
	defer mu.Unlock()
	if conn != nil {
		json.NewEncoder(conn).Encode(f)
	}
}

// read hands what arrives on c to l until c is closed or replaced.
func read(c net.Conn, l MessageListener) {
	if !current(c, false) {
		return
	}
	l.OnConnectionStatusChanged(1)
	dec := json.NewDecoder(c)
	for {
		var f frame
		err := dec.Decode(&f)
		if !current(c, err != nil) {
			return
		}
		switch {
		case err != nil:
			l.OnConnectionStatusChanged(0)
			return
		case f.Type == "msg":
			l.OnMessageReceived(f.Text, f.ID, f.Time)
		case f.Type == "file":
			l.OnFileReceived(f.Text, f.Data, f.ID, f.Time)
		case f.Type == "status":
			l.OnStatusReceived(f.ID, f.Online, f.Time)
		}
	}
}

// current tells whether c is still the connection; a lost one is dropped.
func current(c net.Conn, lost bool) bool {
	mu.Lock()
	defer mu.Unlock()
	if conn != c {
		return false
	}
	if lost {
		closeLocked()
	}
	return true
}
