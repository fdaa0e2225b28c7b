// Stand-in for the messenger server, to run and test the app on this machine: it relays texts and
// files to the target's connection with the sender's id and its time, and announces presence.
// Usage: server 127.0.0.1:PORT (port 0 takes a free one); it prints the address it listens on.
package main

import (
	"encoding/json"
	"fmt"
	"log"
	"net"
	"os"
	"sync"
	"time"
)

// frame is the core's wire format; see package core.
type frame struct {
	Type   string
	ID     int64
	Token  string `json:",omitempty"`
	Text   string `json:",omitempty"`
	Data   []byte `json:",omitempty"`
	Online bool   `json:",omitempty"`
	Time   int64  `json:",omitempty"`
}

var (
	mu    sync.Mutex
	conns = map[int64]*json.Encoder{}
	known = map[int64]frame{} // each user's last status
)

func main() {
	ln, err := net.Listen("tcp", os.Args[1])
	if err != nil {
		log.Fatal(err)
	}
	fmt.Println(ln.Addr())
	for {
		c, err := ln.Accept()
		if err != nil {
			log.Fatal(err)
		}
		go serve(c)
	}
}

func serve(c net.Conn) {
	defer c.Close()
	dec := json.NewDecoder(c)
	var hello frame
	if dec.Decode(&hello) != nil || hello.Type != "hello" {
		return
	}
	id, enc := hello.ID, json.NewEncoder(c)
	mu.Lock()
	for _, s := range known {
		enc.Encode(s)
	}
	conns[id] = enc
	announce(id, true)
	mu.Unlock()
	for {
		var f frame
		if dec.Decode(&f) != nil {
			break
		}
		target := f.ID
		f.ID, f.Time = id, time.Now().UnixMilli()
		mu.Lock()
		if t := conns[target]; t != nil {
			t.Encode(f)
		}
		mu.Unlock()
	}
	mu.Lock()
	if conns[id] == enc { // not replaced by a newer connection of the same user
		delete(conns, id)
		announce(id, false)
	}
	mu.Unlock()
}

// announce tells every connected user that id came or went; mu is held.
func announce(id int64, online bool) {
	s := frame{Type: "status", ID: id, Online: online, Time: time.Now().UnixMilli()}
	known[id] = s
	for _, e := range conns {
		e.Encode(s)
	}
}
